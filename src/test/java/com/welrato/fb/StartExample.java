package com.welrato.fb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrato.fb.uid.BrowserActivity;
import com.welrato.fb.uid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example, not a test (a plain mvn test leaves it out). Robolectric is the device; this
 * plays its part and no more: the SD card is mounted, BrowserActivity starts with -Durl as its
 * data, and each item of -Dtap (comma-separated) taps the open dialog's button or list item, or
 * the top screen's view, or its menu item, that has that text ("long:" long-presses it). What else
 * a person does: "type:ADDRESS" types into the address field, "back" presses Back, "wait:N" waits
 * N seconds.
 * The WebView engine finishes each page it is given. After each step the top screen is printed.
 *
 * mvn -B test -Dtest=StartExample -Durl=http://127.0.0.1:8000/page.html -Dtap="Search Flash"
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayList<Activity> screens = new ArrayList<Activity>();
	private final ArrayList<String> handed = new ArrayList<String>();
	private String finishedPage;
	private int toasts;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent(app, BrowserActivity.class);
		if (System.getProperty("url") != null)
			start.setData(Uri.parse(System.getProperty("url")));
		screens.add(Robolectric.buildActivity(BrowserActivity.class, start).setup().get());
		settle();
		show("start");
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (tap.trim().length() == 0)
				continue;
			tap(tap.trim());
			settle();
			show(tap.trim());
		}
	}

	private Activity top() {
		return screens.get(screens.size() - 1);
	}

	private void tap(String text) throws Exception {
		boolean longPress = text.startsWith("long:");
		if (longPress)
			text = text.substring(5);
		if (text.startsWith("type:") && top().findViewById(R.id.etUrl) != null) {
			((TextView) top().findViewById(R.id.etUrl)).setText(text.substring(5));
			return;
		}
		if (text.equals("back")) {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		if (text.startsWith("wait:")) {
			long end = System.currentTimeMillis() + 1000L * Integer.parseInt(text.substring(5));
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			return;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
					DialogInterface.BUTTON_NEUTRAL }) {
				if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE
						&& text.equals(alert.getButton(which).getText().toString())) {
					alert.getButton(which).performClick();
					return;
				}
			}
			CharSequence[] items = alert.getListView() == null ? new CharSequence[0] : shadowOf(alert).getItems();
			for (int i = 0; i < items.length; i++) {
				if (text.equals(items[i].toString())) {
					shadowOf(alert).clickOnItem(i);
					return;
				}
			}
		}
		if (press(top().getWindow().getDecorView(), text, longPress))
			return;
		ListView list = findList(top().getWindow().getDecorView());
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (press(row, text, longPress))
				return;
			if (withText(row, text) != null) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		RoboMenu menu = new RoboMenu(top());
		top().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (text.equals(item.getTitle().toString())) {
				top().onOptionsItemSelected(item);
				return;
			}
		}
		System.out.println("  (nothing shows \"" + text + "\")");
	}

	// Presses the view with this text, or its nearest ancestor inside root that takes the press.
	private boolean press(View root, String text, boolean longPress) {
		for (View v = withText(root, text); v != null; v = v == root ? null : (View) v.getParent()) {
			if (longPress ? v.isLongClickable() : v.hasOnClickListeners()) {
				if (longPress)
					v.performLongClick();
				else
					v.performClick();
				return true;
			}
		}
		return false;
	}

	// The first view under v showing this text, lists left out.
	private View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Lets the app's threads and the main looper settle (30 s at most), starting each screen of
	 * this app that the app asked for and noting what it handed to other apps.
	 */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			WebView web = top().findViewById(R.id.webview);
			if (web != null && shadowOf(web).getLastLoadedUrl() != null
					&& !shadowOf(web).getLastLoadedUrl().equals(finishedPage)) {
				finishedPage = shadowOf(web).getLastLoadedUrl();
				shadowOf(web).getWebViewClient().onPageFinished(web, finishedPage);
			}
			shadowOf(Looper.getMainLooper()).idle();
			quiet = appBusy() ? 0 : quiet + 1;
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class);
				screens.add(Robolectric.buildActivity(screen, next).setup().get());
				quiet = 0;
			} else if (next != null) {
				handed.add("  handed to another app: " + describe(next));
			}
			while (screens.size() > 1 && top().isFinishing())
				screens.remove(screens.size() - 1);
		}
	}

	// True while some thread runs the app's code (a thread sleeping between polls does not count).
	private boolean appBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() == Thread.State.TIMED_WAITING)
				continue;
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith("com.welrato.fb."))
					return true;
		}
		return false;
	}

	private String describe(Intent intent) {
		StringBuilder s = new StringBuilder("action=" + intent.getAction());
		if (intent.getData() != null)
			s.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			s.append(" type=").append(intent.getType());
		for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
			Object value = intent.getExtras().get(key);
			s.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
					: value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		return s.toString();
	}

	private void show(String step) {
		Activity top = top();
		System.out.println("== after " + step + ": " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
		View address = top.findViewById(R.id.etUrl);
		if (address != null)
			System.out.println("  address: " + ((TextView) address).getText());
		ListView list = findList(top.getWindow().getDecorView());
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			System.out.println("  row: " + texts(list.getAdapter().getView(i, null, list)).trim());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("  dialog: " + shown.getTitle() + " / " + shown.getMessage()
					+ (((AlertDialog) dialog).getListView() == null ? "" : " " + Arrays.toString(shown.getItems())));
		}
		for (String line : handed)
			System.out.println(line);
		handed.clear();
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	// The texts of a row, with [x] or [ ] for a shown checkbox.
	private String texts(View v) {
		if (v instanceof CheckBox)
			return v.getVisibility() != View.VISIBLE ? "" : ((CheckBox) v).isChecked() ? "[x] " : "[ ] ";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
