/*
 * Starts an email chooser with one file attached, and deletes files by path. email builds an
 * ACTION_SEND_MULTIPLE intent with recipient, subject, text and the file URI, and starts it as a
 * new task so any Context can launch it.
 */
package com.welrato.fb.flashsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class SendMail {
	Context context;

	public SendMail(Context context) {

		this.context = context;
	}

	/**
	 * filePath names exactly one file, attached as a file URI. ACTION_SEND_MULTIPLE needs an
	 * ArrayList extra, so even one attachment is wrapped in a list. The context argument is used,
	 * not the field.
	 */
	public void email(Context context, String emailTo, String emailCC,
			String subject, String emailText, String filePath) {

		ArrayList<Uri> uris = new ArrayList<Uri>();

		File fileIn = new File(filePath);
		Uri u = Uri.fromFile(fileIn);
		uris.add(u);

		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");

		emailIntent
				.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		emailIntent.putParcelableArrayListExtra(
				android.content.Intent.EXTRA_STREAM, uris);

		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}

	/**
	 * Returns true whenever the file existed, even if delete failed, and false when it is missing
	 * or a SecurityException is thrown; each outcome is printed to standard output.
	 */
	public boolean deleteFile(String filePath) {
		boolean result = false;
		File fileIn = null;
		try {
			fileIn = new File(filePath);
			if (!fileIn.exists()) {
				System.out.println("File does not exisit");
			} else {
				boolean success = fileIn.delete();
				if (success) {
					System.out.println("** Deleted " + fileIn.getAbsolutePath() + " **");
				} else {
					System.out.println("Failed to delete " + fileIn.getAbsolutePath());
				}

				result = true;
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return result;
	}
}
