package com.brarilia.common.utils.validation;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailConstraintChecker {

    /**
     * True for a non-empty address of the form local@domain.tld.
     */
    public static boolean isValidEmailFormat(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
