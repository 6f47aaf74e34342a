/*
 * Presenter contract with paired subscribe and unsubscribe lifecycle calls.
 */
package cn.allenex.naptime.presenter;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();

}
