// Stand-in for the Instabug SDK's invocation modes (only the one the app uses).
package com.instabug.library.invocation;

public enum InstabugInvocationMode {
    NEW_FEEDBACK
}
