/*
 * Builds a two-button prompt that shows the current balance and reports the user's choice. The
 * constructor picks localized texts from the module's stored language and country, then builds a
 * HiveDialog whose left button calls onCancel and right button calls onCharge. show() later
 * displays it on the main thread.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.daldavel.module.hiveiap.HiveDialog;
import com.daldavel.module.manager.ModuleManager;

import java.util.Locale;

public class LebiChargeDialog {
    private final HiveDialog lebiChargeDialog;
    private String textTitle;
    private String textMessage;
    private String textBtnLeft;
    private String textBtnRight;

    public interface LebiChargeDialogListener {
        void onCancel();
        void onCharge();
    }


    public LebiChargeDialog(Context context, int currentLeby, final LebiChargeDialogListener listener) {
        HiveDialog.Builder builder = new HiveDialog.Builder(context);

        // setText must run first, because it fills the title, message and button fields that the
        // lines below read.
        setText(context);
        // Html.fromHtml turns the font tags into styled text: the label in gray and the balance
        // number in red.
        String mapping = "<font color=\"#777777\">" + textMessage +"</font><font color=\"#D82A2A\">" + String.valueOf(currentLeby) + "<font>";
        builder.setTitle(textTitle);
        builder.setMessage(Html.fromHtml(mapping));
        builder.setButton1(textBtnLeft, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });
        builder.setButton2(textBtnRight, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onCharge();
                }
            }
        });
        lebiChargeDialog = builder.create();
    }

    public void show() {
        // Posting to the main looper lets callers use show() from any thread, while the dialog
        // itself opens on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lebiChargeDialog.show();
            }
        });
    }

    private void setText(final Context context) {
        String language = ModuleManager.getDatas(context).getLanguage();
        String country = ModuleManager.getDatas(context).getCountry();

        // Null values become empty strings, and Locale.US casing keeps the comparisons below
        // independent of the device locale.
        if (language != null) {
            language = language.toLowerCase(Locale.US);
        } else {
            language = "";
        }
        if(country != null) {
            country = country.toUpperCase(Locale.US);
        } else {
            country = "";
        }

        // Language is checked before country, so language "KO" with country "TW" gets the first
        // set. Any other language with country "hk" gets the second set, and anything else,
        // including empty values, falls to the last set.
        if (TextUtils.equals("ko", language)) {
            textTitle = "러비가 부족합니다.\n충전페이지로 이동하시겠습니까?";
            textMessage = "보유러비 : ";
            textBtnLeft = "취소";
            textBtnRight = "확인";
        } else if(TextUtils.equals("TW", country) || TextUtils.equals("HK", country)) {
            textTitle = "樂幣不足。\n是否前往加值?";
            textMessage = "擁有樂幣數 : ";
            textBtnLeft = "取消";
            textBtnRight = "確認";
        } else {
            textTitle = "乐币不足。\n是否跳转至充值界面?";
            textMessage = "乐币余额 : ";
            textBtnLeft = "取消";
            textBtnRight = "确认";
        }
    }
}
