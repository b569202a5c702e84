/*
 * Builds Android dialogs from the engine's parameter objects: plain alerts, alerts and text
 * prompts that report button taps, bottom action sheets, progress dialogs, and date, time or
 * combined date-and-time pickers. Alert and prompt taps reach the caller as a ButtonCallback index
 * counting from 1 in the order of the labels in param.buttons. Action sheets and pickers are shown
 * here, while the other factories return a dialog for the caller to show. The combined picker runs
 * a date dialog and then a time dialog, holding the chosen date in static fields between the two.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint({"NewApi","SimpleDateFormat"})
public class DialogHelper {
	
	// Receives a combined date-and-time pick; month counts from 0 as Calendar and DatePicker give
	// it, and hour runs 0 to 23.
	public interface DateTimeCallback {
		void onDateTimeSet(int year,int month,int day,int hour,int minute);
	}
	
	// Receives the 1-based position of the tapped label in the list, e.g. 2 for the second label;
	// cancelling the dialog does not call it.
	public interface ButtonCallback {
		void onButtonClick(int index);
	}

	// Shows one button, which only dismiss the dialog: the single label when param.buttons holds
	// exactly one, and the default confirm label for null, empty or longer lists.
	public static Dialog createAlert(UIAlertParam param, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        if (!TextUtils.isEmpty(param.title)) {
            builder.setTitle(param.title);
        }
        if (!TextUtils.isEmpty(param.msg)) {
            builder.setMessage(param.msg);
        }
        List<String> buttons = param.buttons;
        if (buttons != null && buttons.size() == 1) {
            builder.setPositiveButton(buttons.get(0), null);
        } else {
            builder.setPositiveButton("确定", null);
        }
        builder.setCancelable(param.cancelAble);
        Dialog dialog = builder.create();
        // Even when cancelAble lets the back key close the dialog, a tap outside it never does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
	
	// Maps the labels onto dialog buttons whose clicks report the label's position: one label
	// becomes a neutral button reporting 1; two become negative then positive, reporting 1 and 2;
	// three become negative, neutral and positive, reporting 1, 2 and 3.
	public static Dialog createAlertWithCallback(UIAlertParam param, Context context,
			final ButtonCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        if (!TextUtils.isEmpty(param.title)) {
            builder.setTitle(param.title);
        }
        if (!TextUtils.isEmpty(param.msg)) {
            builder.setMessage(param.msg);
        }
        List<String> buttons = param.buttons;
        // An absent or empty list becomes the cancel/confirm pair, so by default cancel reports 1
        // and confirm reports 2.
        if (buttons == null || buttons.size() == 0) {
        	buttons = new ArrayList<String>();
        	buttons.add("取消");
        	buttons.add("确定");
        }
        if(buttons.size() == 1) {
        	builder.setNeutralButton(buttons.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(1);
				}
        	});
        }
        if (buttons.size() == 2) {
            builder.setNegativeButton(buttons.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(1);
				}
            });
            builder.setPositiveButton(buttons.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(2);
				}
            });
        }
        if(buttons.size() == 3) {
        	builder.setNegativeButton(buttons.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(1);
				}
			});
        	builder.setNeutralButton(buttons.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(2);
				}
			});
        	builder.setPositiveButton(buttons.get(2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(3);
				}
			});
        }
        builder.setCancelable(param.cancelAble);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
	
	// Builds an alert around one EditText preloaded with param.text; the method never returns the
	// typed text, so the caller follows it through the TextWatcher and learns the pressed button
	// through the callback.
	public static Dialog createPromptDialog(UIPromptParam param, Context context,
			final ButtonCallback callback, TextWatcher watcher) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        if (!TextUtils.isEmpty(param.title)) {
            builder.setTitle(param.title);
        }
        if (!TextUtils.isEmpty(param.msg)) {
            builder.setMessage(param.msg);
        }
        EditText edit = new EditText(context);
        builder.setView(edit);
        // The watcher is attached before setText below, so it also sees the preset text arrive and
        // the caller's copy starts from param.text rather than empty.
        edit.addTextChangedListener(watcher);
        // Empty, "text" or any unrecognised type keeps the EditText's default input type;
        // password, number, email and url each choose a keyboard, and password also masks the
        // characters.
        if(!TextUtils.isEmpty(param.type) && !param.type.equals("text")) {
        	if(param.type.equals("password")) {
        		edit.setInputType(InputType.TYPE_CLASS_TEXT 
        				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
        	} else if(param.type.equals("number")) {
	    		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	} else if(param.type.equals("email")) {
	    		edit.setInputType(InputType.TYPE_CLASS_TEXT 
	    			| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    	} else if(param.type.equals("url")) {
	    		edit.setInputType(InputType.TYPE_CLASS_TEXT 
	    			| InputType.TYPE_TEXT_VARIATION_URI);
	    	}
        }
        edit.setText(param.text);
        List<String> buttons = param.buttons;
        if (buttons == null || buttons.size() == 0) {
        	buttons = new ArrayList<String>();
        	buttons.add("取消");
        	buttons.add("确定");
        }
        // Two labels map to negative and positive, three to negative, neutral and positive, with
        // the same indices as createAlertWithCallback.
        if (buttons.size() == 2) {
            builder.setNegativeButton(buttons.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(1);
				}
            });
            builder.setPositiveButton(buttons.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(2);
				}
            });
        }
        if(buttons.size() == 3) {
        	builder.setNegativeButton(buttons.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(1);
				}
			});
        	builder.setNeutralButton(buttons.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(2);
				}
			});
        	builder.setPositiveButton(buttons.get(2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					callback.onButtonClick(3);
				}
			});
        }
        builder.setCancelable(param.cancelAble);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	// Builds and shows a bottom-anchored sheet stacked in a vertical LinearLayout: an optional red
	// destructive button, a list of the param.buttons labels, then an optional white separator and
	// cancel button. List taps reach aItemListener with the row position counting from 0, and both
	// standalone buttons share aControlListener.
	public static AlertDialog createActionSheet(UIActionSheetParam aParam,
			Context aContext,AdapterView.OnItemClickListener aItemListener,
			View.OnClickListener aControlListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(aContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		LinearLayout linearLayout	= new LinearLayout(aContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

        if (!TextUtils.isEmpty(aParam.title)) {
            builder.setTitle(aParam.title);
        }
        //创建按钮
        if(!TextUtils.isEmpty(aParam.destructiveTitle)) {
        	Button destructiveButton = new Button(aContext);
        	destructiveButton.setText(aParam.destructiveTitle);
        	destructiveButton.setTextColor(Color.WHITE);
        	destructiveButton.setOnClickListener(aControlListener);
        	StateListDrawable drawable = new StateListDrawable();
        	// The pressed state goes in first because a StateListDrawable uses the first entry
        	// that matches and an empty state set matches every state; in the other order the grey
        	// pressed colour would never show.
        	drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffdedede));
        	drawable.addState(new int[]{}, new ColorDrawable(0xffff0000));
        	destructiveButton.setBackground(drawable);
        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	// Layout heights are in raw pixels, so this 150 is physically smaller on denser
        	// screens.
        	layoutParams.height = 150;
        	destructiveButton.setLayoutParams(layoutParams);
        	// The title goes into the view tag, as it does for the cancel button, so a handler
        	// given either view can read which title was tapped.
        	destructiveButton.setTag(aParam.destructiveTitle);
        	linearLayout.addView(destructiveButton);
        }
		
        //创建列表
        if(aParam.buttons.size() > 0) {
        	ListView lv = new ListView(aContext);
        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	lv.setLayoutParams(layoutParams);
        	lv.setAdapter(new ArrayAdapter<String>(aContext,android.R.layout.simple_list_item_1,aParam.buttons));
        	lv.setOnItemClickListener(aItemListener);
        	linearLayout.addView(lv);
        }
        
        //创建取消按钮
        if(!TextUtils.isEmpty(aParam.cancelTitle)) {
        	View separateView = new View(aContext);
        	// A 20-pixel white strip between the list and the cancel button.
        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,20);
        	separateView.setLayoutParams(layoutParams);
        	separateView.setBackgroundColor(Color.WHITE);
		   builder.setView(separateView);
        	
        	Button cancelButton = new Button(aContext);
        	cancelButton.setText(aParam.cancelTitle);
        	StateListDrawable drawable = new StateListDrawable();
        	drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffdedede));
        	drawable.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        	cancelButton.setBackground(drawable);
        	cancelButton.setTag(aParam.cancelTitle);
        	cancelButton.setOnClickListener(aControlListener);
        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	layoutParams.height = 150;
        	cancelButton.setLayoutParams(layoutParams);
        	linearLayout.addView(separateView);
        	linearLayout.addView(cancelButton);
        }
        
        
        builder.setView(linearLayout);
		AlertDialog dialog = builder.create();
		// Anchors the dialog window to the bottom edge of the screen instead of the default
		// centre.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
		return dialog;
	}

	// Returns an unshown ProgressDialog with no message set.
	public static ProgressDialog createProgressDialog(Context aContext) {
		return new ProgressDialog(aContext,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
	}

      // Hold the date chosen in the first step of a date_time pick, because the time listener runs
      // later as a separate callback; they are reset to null once the time step reports, and being
      // static they are shared by every showDatePicker call.
      private static Integer pickedYear,pickedMonth,pickedDay;
	// Opens the picker named by param.type, starting at param.date read as yyyy-MM-dd HH:mm:
	// "date" reports through dateListener, "time" through timeListener in 24-hour mode, and
	// "date_time" chains a date dialog into a time dialog and reports through callback; any other
	// type opens nothing.
	public static void showDatePicker(UIDatePickerParam param, final Context context,
			DatePickerDialog.OnDateSetListener dateListener,
			TimePickerDialog.OnTimeSetListener timeListener,
			final DateTimeCallback callback) {
		// SimpleDateFormat reads in the device's default time zone and is lenient by default, so
		// out-of-range fields roll over instead of raising ParseException.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final String type = param.type;
		Date date = null;
		if (!TextUtils.isEmpty(param.date)) {
			try {
				date = formatter.parse(param.date);
			} catch (ParseException e) {
				e.printStackTrace();
				// A date not of the pattern opens on now, as an empty one does.
				date = new Date();
			}
		} else {
			date = new Date();
		}
		// Calendar.MONTH counts from 0, so January is 0, and the pickers take and return the month
		// in that same form.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		if (type.equals("date")) {
			DatePickerDialog dialog = new DatePickerDialog(context,
				DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
				year,month, day);
			if(!TextUtils.isEmpty(param.title)) {
				dialog.setTitle(param.title);
			}
			dialog.show();
		} else if (type.equals("time")) {
			TimePickerDialog dialog = new TimePickerDialog(context,
					TimePickerDialog.THEME_HOLO_LIGHT,
					timeListener, hour, minute, true);
			if(!TextUtils.isEmpty(param.title)) {
				dialog.setTitle(param.title);
			}
			dialog.show();
		} else if (type.equals("date_time")) {
			DatePickerDialog dialog = new DatePickerDialog(context,
				DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
				// Inside onDateSet the year, month and day parameters shadow the outer values, but
				// the hour and minute handed to the time dialog are still the outer ones parsed
				// from param.date.
				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int day) {
					pickedYear = year;
					pickedMonth = month;
					pickedDay = day;
					TimePickerDialog tpd = new TimePickerDialog(context,
						TimePickerDialog.THEME_HOLO_LIGHT,
						new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view,int hour, int minute) {
							callback.onDateTimeSet(pickedYear, pickedMonth, pickedDay, hour, minute);
							pickedYear = null;
							pickedMonth = null;
							pickedDay = null;
						}
					}, hour, minute, true);
					tpd.show();
				}
			}, year, month, day);
			if(!TextUtils.isEmpty(param.title)) {
				dialog.setTitle(param.title);
			}
			dialog.show();
		}
	}
}
