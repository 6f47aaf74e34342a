/*
 * Collects data units under the object's lock and joins their bytes, in append order, into one
 * flat list.
 */
package cn.allenex.naptime.model

class FileFragmentContent<T : BrainDataUnit> {

    val content: List<T>
        get() = contentList

    private val contentList: MutableList<T>

    init {
        this.contentList = ArrayList<T>()
    }

    @Synchronized
    fun append(value: T) {
        contentList.add(value)
    }

    @Synchronized
    fun appendAll(values: ArrayList<T>) {
        contentList.addAll(values)
    }

    @Synchronized
    fun toFileBytes(): List<Byte> {
        val list = ArrayList<Byte>()
        for (dataUnit in contentList) {
            list.addAll(dataUnit.toFileBytes().asList())
        }
        return list
    }

}
