/*
 * Robolectric tests of MyAccPasswordConstraintChecker's separate password checks and of
 * EmailConstraintChecker's format check.
 */
package com.brarilia.common.utils.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountRulesTest {

    @Test
    public void passwordNeedsLengthUpperLowerAndDigit() {
        MyAccPasswordConstraintChecker checker = new MyAccPasswordConstraintChecker();
        // Eight characters with an upper case letter, a lower case letter and a digit. "Secret1"
        // has only seven and fails the length check, so these cases put the minimum length at
        // eight.
        String good = "Secret12";

        assertTrue(checker.checkIfPasswordLengthSatisfyMinLength(good));
        assertTrue(checker.checkIfPasswordContainUpperChar(good));
        assertTrue(checker.checkIfPasswordContainLogwerChar(good));
        assertTrue(checker.checkIfPasswordContainNumber(good));

        assertFalse(checker.checkIfPasswordLengthSatisfyMinLength("Secret1"));
        assertFalse(checker.checkIfPasswordContainUpperChar("secret12"));
        assertFalse(checker.checkIfPasswordContainLogwerChar("SECRET12"));
        assertFalse(checker.checkIfPasswordContainNumber("SecretSecret"));
        // A null password gives false instead of throwing.
        assertFalse(checker.checkIfPasswordLengthSatisfyMinLength(null));
    }

    @Test
    public void emailNeedsLocalPartAndDomain() {
        assertTrue(EmailConstraintChecker.isValidEmailFormat("jane.doe@mail.example"));
        // A missing domain, a space in the local part, an empty string and null are all rejected.
        assertFalse(EmailConstraintChecker.isValidEmailFormat("jane.doe@"));
        assertFalse(EmailConstraintChecker.isValidEmailFormat("jane doe@mail.example"));
        assertFalse(EmailConstraintChecker.isValidEmailFormat(""));
        assertFalse(EmailConstraintChecker.isValidEmailFormat(null));
    }
}
