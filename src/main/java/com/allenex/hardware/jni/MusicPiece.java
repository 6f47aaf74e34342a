/*
 * A music segment made of a duration and its notes; both constructors start with an empty,
 * non-null note list, ready for getMusicPieces to fill.
 */
package com.allenex.hardware.jni;

import java.util.ArrayList;

// 元素的类名，字段名必须与C++里面的名字一致，因为是用GetFieldID之类方式访问的
public class MusicPiece {
    public int duration;
    public ArrayList<NoteCommand> noteCommands;

    @Override
    public String toString() {
        return "MusicPiece{" +
                "duration=" + duration +
                ", noteCommands=" + noteCommands +
                '}';
    }

    public MusicPiece() {
        noteCommands = new ArrayList<NoteCommand>();
    }

    public MusicPiece(int duration) {
        this.duration = duration;
        this.noteCommands = new ArrayList<NoteCommand>();
    }
}
