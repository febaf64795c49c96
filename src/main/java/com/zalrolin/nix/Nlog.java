/*
 * Thin wrappers over android.util.Log that write under one shared tag, mostly at ASSERT priority,
 * so the lines pass any minimum-priority filter. ex also prints the stack trace to standard error.
 */
package com.zalrolin.nix;

import android.util.Log;

@SuppressWarnings("unused")
public class Nlog {

    public static void d(String message){
        // The last element of getStackTrace is the outermost frame of the current thread, so this
        // logs where the thread began, not the caller.
        int level = Thread.currentThread().getStackTrace().length - 1;
        Log.println(Log.ASSERT, "XXXX===XXXX", Thread.currentThread().getStackTrace()[level].toString());
        Log.d("XXXX===XXXX", message);
    }

    public static void ex(String message,Exception ex){
        a(message);
        try{
            // A null exception gets its own note instead of the line with its class and message.
            if(ex != null){
                a("ex c:"+ex.getClass().getSimpleName()+" s:"+ex+" m:"+ex.getMessage());
                ex.printStackTrace();
            } else {
                a("Nlog.ex received null exception");
            }
        }catch (NullPointerException ignore){
            a("Null");
        }
    }

    public static void ex(Class<?> exceptionClass, Exception ex){
        ex(exceptionClass.getSimpleName(), ex);
    }

    public static void trace(String message, Boolean output){
        int level = Thread.currentThread().getStackTrace().length - 1;
        Log.println(Log.ASSERT, "XXXX===XXXX", Thread.currentThread().getStackTrace()[level].toString());
    }

    public static void a(String message, Boolean traceLevel) {
        int level = Thread.currentThread().getStackTrace().length - 1;
        if (traceLevel) {
            Log.println(Log.ASSERT, "XXXX===XXXX", Thread.currentThread().getStackTrace()[level].toString());
        }
        Log.println(Log.ASSERT, "XXXX===XXXX", message);
    }

    public static void a(String message) {
        a(message,false);
    }

    public static void valorAssert(String object) {
        Log.println(Log.ASSERT, "XXXX===XXXX", object);
    }
}
