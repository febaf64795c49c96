/*
 * Holds one custom permission name as a string constant, grouped under a nested permission class.
 */
package br.com.weldelin.nhjornal;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "br.com.weldelin.nhjornal.permission.C2D_MESSAGE";
    }
}
