/*
 * Debugging helpers that log array elements, export an app database to external storage, wrap a
 * file in a send intent, and turn exceptions and their cause chains into text.
 * intentForDatabaseMail chains the export and the intent builder, and both depend on Nix_Configs
 * holding a context.
 */
package com.zalrolin.nix;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;

public class Nix_Debug {
	/**
	 * Logs each element through Nlog.a; String.valueOf turns null elements into "null".
	 */
	public static void printArray(Object[] array) {
		for (int i = 0; i < array.length; i++)
			Nlog.a(String.valueOf(array[i]));
	}
	
	/**
	 * Copies the database file to external storage under the package name and a nix folder, as
	 * databaseName plus ".db". It returns false when external storage is not writable or any step
	 * throws, and logs the reason.
	 */
	public static boolean copyDatabaseToExternalStorage(String databaseName) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File dirExp = new File(sd.getAbsolutePath() + "/" + Nix_Configs.getContext().getPackageName() + "/nix/");
				dirExp.mkdirs();
				
				String backupDBPath = databaseName + ".db";
				File internalDB = Nix_Configs.getContext().getDatabasePath(databaseName);
				File backupDB = new File(dirExp, backupDBPath);
				
				FileInputStream current = new FileInputStream(internalDB);
				FileOutputStream back = new FileOutputStream(backupDB);
				FileChannel src = current.getChannel();
				FileChannel dst = back.getChannel();
				// Transfers the whole source, from offset 0, in one channel call.
				dst.transferFrom(src, 0, src.size());
				
				current.close();
				back.close();
				src.close();
				dst.close();
				return true;
			} else {
				Nlog.a("== Error copyDatabaseToExternal (can't write to external) s:" + Environment.getExternalStorageState());
			}
		} catch (Exception e) {
			Nlog.ex("== Exception copyDatabaseToExternal", e);
		}
		return false;
	}
	
	@SuppressWarnings("ConstantConditions")
	public static Intent intentForFileMail(String filePath) {
		File db = new File(filePath);
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("application/octet-stream");
		// The file is handed out through a URI from Nix_Application, and the read-permission flag
		// lets the receiving app open it.
		email.putExtra(Intent.EXTRA_STREAM, Nix_Application.getInstance().nix_getExposedFileUri(db));
		email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return email;
	}
	
	public static Intent intentForDatabaseMail(String databaseName) {
		try {
			boolean sucess = copyDatabaseToExternalStorage(databaseName);
			// A failed export yields null rather than an intent pointing at a file that was not
			// written.
			if (!sucess)
				return null;
			
			// Same directory the copy was written to
			String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			File dirExp = new File(sdCard + "/" + Nix_Configs.getContext().getPackageName() + "/nix/");
			String backupDBPath = databaseName + ".db";
			return intentForFileMail(dirExp.getAbsolutePath() + "/" + backupDBPath);
		} catch (Exception e) {
			Nlog.ex("== Exception intentForDatabaseMail", e);
		}
		return null;
	}
	
	public static String exceptionStackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}


	/**
	 * Recurses down getCause until a throwable has no cause. For A caused by B caused by C it
	 * returns C, and a throwable with no cause returns itself.
	 */
	public static Throwable exceptionFirstCause(Throwable exception) {
		final Throwable cause = exception.getCause();
		return (cause == null) ? exception : exceptionFirstCause(cause);
	}



	/**
	 * Falls back to the simple class name when Nix_Utils.stringIsEmpty reports the message as
	 * empty, so a message-less exception still gets a label.
	 */
	public static String exceptionMessageToString(Throwable exception) {

		final String exString = exception.getMessage();

		return Nix_Utils.stringIsEmpty(exString) ? exception.getClass().getSimpleName() : exString;

	}
	
	
	/**
	 * Appends each throwable's toString and its stack frames, then moves on to its cause with a
	 * "Caused by: " prefix, until the chain ends.
	 */
	public static String exceptionFullStackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        do {
            sb.append(e.toString());
            String divisorLinha = System.getProperty("line.separator");
            sb.append(divisorLinha);
            StackTraceElement[] trace = e.getStackTrace();
            for (StackTraceElement aTrace : trace)
                sb.append("at ").append(aTrace).append(divisorLinha);

            e = e.getCause();
            if (e != null) {
                sb.append("Caused by: ");
            }
        } while (e != null);
        return sb.toString();
    }


	/**
	 * Walks to the deepest cause, overwriting the result at each level. The returned text is that
	 * last throwable's message or, if the message is empty, its simple class name.
	 */
	public static String exceptionFirstCauseMessageToString(Throwable exception) {

		String retorno = exception.getClass().getSimpleName();
		Throwable cause;
		do {
			cause = exception.getCause();
			retorno = !Nix_Utils.stringIsEmpty(exception.getMessage()) ? exception.getMessage() : exception.getClass().getSimpleName();
			exception = cause;
		} while (cause != null);

		return retorno;
	}

}
