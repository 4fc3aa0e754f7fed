/*
 * Builds and shows single-button Material dialogs, mostly for errors, and highlights a query
 * inside text. showErrorResource and showErrorMessage lead into showDialog. The cancelable flag
 * there decides whether OK and Back close the dialog or exit the app. buildDialog assembles the
 * dialog and showDialogWindow displays it, copying the activity's system UI visibility onto it.
 */
package com.lorranix.hlstv.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import net.maximuma.iptv.R;

public final class DialogUtils {

  public static void showInitializationError(final Activity activity) {
    showErrorResource(activity, R.string.error_cant_initialize);
  }

  public static void showErrorResource(final Activity activity, int message) {
    showErrorMessage(activity, activity.getResources().getString(message), null);
  }

  public static void showErrorMessage(final Activity activity, final String message,
      final String value) {
    // Error dialogs are never cancelable, so both OK and Back exit the app.
    showDialog(activity, message, value, false);
  }

  public static void showDialog(final Activity activity, String message, String value,
      final boolean cancelable) {
    buildDialog(activity, message, value, cancelable, new DialogInterface.OnKeyListener() {
      @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the Back key-down is consumed, and only for non-cancelable dialogs. The key-up and
        // all other keys pass through.
        if (!cancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          AppUtils.exitApp(activity);
          return true;
        }
        return false;
      }
    }, new MaterialDialog.SingleButtonCallback() {
      @Override public void onClick(MaterialDialog dialog, DialogAction which) {
        if (!cancelable) {
          AppUtils.exitApp(activity);
        } else {
          dialog.dismiss();
        }
      }
    });
  }

  public static void buildDialog(final Activity activity, String message, String value,
      final boolean cancelable, DialogInterface.OnKeyListener listener, MaterialDialog.SingleButtonCallback callBack) {
    final MaterialDialog dialog = new MaterialDialog.Builder(activity).title(message)
        .content(value)
        .positiveText(R.string.ok)
        .cancelable(cancelable)
        .showListener(new DialogInterface.OnShowListener() {
          // Runs after show and clears the non-focusable flag set in showDialogWindow, so the
          // dialog can take focus and key input.
          @Override public void onShow(DialogInterface dialog) {
            ((MaterialDialog) dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          }
        })
        .keyListener(listener)
        .onPositive(callBack)
        .build();

    showDialogWindow(dialog, activity);
    final View dialogButton = dialog.getActionButton(DialogAction.POSITIVE);

    // Outside touch mode, during D-pad or keyboard navigation, focus moves to OK so it can be
    // pressed without touching the screen.
    if (!dialogButton.isInTouchMode()) {
      dialogButton.requestFocus();
    }
  }

  public static void highlightText(Context context, TextView textView, String text, String quote,
      int color) {
    if (text == null) {
      text = "";
    }

    if (quote == null) {
      quote = "";
    }

    quote = quote.toUpperCase(Locale.getDefault());
    // Upper-cases both strings for a case-insensitive match, then applies the index to the
    // original text. For example, "News" in "World NEWS" starts at 6 and spans 4 characters.
    final int start = text.toUpperCase(Locale.getDefault()).indexOf(quote);

    // Only the first occurrence is coloured and bolded. With no match, the plain text is set.
    if (start != -1) {
      Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
      ForegroundColorSpan fcs = new ForegroundColorSpan(color);
      spannable.setSpan(fcs, start, start + quote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      StyleSpan sbs = new StyleSpan(Typeface.BOLD);
      spannable.setSpan(sbs, start, start + quote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      textView.setText(spannable, TextView.BufferType.SPANNABLE);
    } else {
      textView.setText(text, TextView.BufferType.NORMAL);
    }
  }

  public static void showDialogWindow(MaterialDialog dialog, Activity activity) {
    try {
      // The window is made non-focusable before show; buildDialog's show listener clears the flag
      // again.
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
    dialog.show();
    try {
      // Copies the activity's system UI flags onto the dialog's decor view so bars the activity
      // hid stay hidden. Failures are printed and ignored because the dialog is already showing.
      dialog.getWindow()
          .getDecorView()
          .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
