/*
 * Holds rate-prompt settings: three whole-number thresholds, a message and a package name. The
 * ints can be given directly to the full constructor or set from text through the String setters.
 * Those setters parse decimal text and store 0 for null or empty input, so
 * setDays_until_prompt("3") stores 3 and setDays_until_prompt("") stores 0.
 */
package com.talretor.securebrowser.model;

import android.text.TextUtils;

public class RateUsModel {
    private int days_until_prompt;
    private String message;
    private int time_before_reminding;
    private int uses_until_prompt;
    private String android_package;

    /**
     * The no-argument constructor leaves the ints at 0 and the Strings null until the setters run.
     */
    public RateUsModel() {
    }

    public RateUsModel(int days_until_prompt, String message, int time_before_reminding, int uses_until_prompt, String android_package) {
        this.days_until_prompt = days_until_prompt;
        this.message = message;
        this.time_before_reminding = time_before_reminding;
        this.uses_until_prompt = uses_until_prompt;
        this.android_package = android_package;
    }

    public int getDays_until_prompt() {
        return days_until_prompt;
    }

    /**
     * Text that Integer.parseInt rejects, such as "3.5" or " 3", throws NumberFormatException,
     * which is not caught here and leaves the field unchanged.
     */
    public void setDays_until_prompt(String days_until_prompt) {
        if (TextUtils.isEmpty(days_until_prompt)) {
            this.days_until_prompt = 0;
        } else {
            this.days_until_prompt = Integer.parseInt(days_until_prompt);
        }
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTime_before_reminding() {
        return time_before_reminding;
    }

    /**
     * Same rule as setDays_until_prompt: null or empty gives 0, and unparsable text throws.
     */
    public void setTime_before_reminding(String time_before_reminding) {
        if (TextUtils.isEmpty(time_before_reminding)) {
            this.time_before_reminding = 0;
        } else {
            this.time_before_reminding = Integer.parseInt(time_before_reminding);
        }
    }

    public int getUses_until_prompt() {
        return uses_until_prompt;
    }

    /**
     * Same rule again: "5" gives 5, null or empty gives 0, and unparsable text throws
     * NumberFormatException.
     */
    public void setUses_until_prompt(String uses_until_prompt) {
        if (TextUtils.isEmpty(uses_until_prompt)) {
            this.uses_until_prompt = 0;
        } else {
            this.uses_until_prompt = Integer.parseInt(uses_until_prompt);
        }
    }


    public String getAndroid_package() {
        return android_package;
    }

    public void setAndroid_package(String android_package) {
        this.android_package = android_package;
    }


}
