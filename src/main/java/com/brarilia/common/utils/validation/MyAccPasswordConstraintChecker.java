/*
 * Each rule is its own check that returns false for null, and the caller combines them. The three
 * character checks share one scan that stops at the first match.
 */
package com.brarilia.common.utils.validation;

/**
 * Account password rules: a minimum length, an upper-case letter, a lower-case letter and a digit.
 */
public class MyAccPasswordConstraintChecker {
    /**
     * Length counts UTF-16 chars, so "Abcdefg1" (8) passes and "Abcdef1" (7) fails.
     */
    public static final int MIN_LENGTH = 8;

    public boolean checkIfPasswordLengthSatisfyMinLength(String password) {
        return password != null && password.length() >= MIN_LENGTH;
    }

    public boolean checkIfPasswordContainUpperChar(String password) {
        return contains(password, CharType.UPPER);
    }

    public boolean checkIfPasswordContainLogwerChar(String password) {
        return contains(password, CharType.LOWER);
    }

    public boolean checkIfPasswordContainNumber(String password) {
        return contains(password, CharType.DIGIT);
    }

    private enum CharType {UPPER, LOWER, DIGIT}

    /**
     * Character's tests are Unicode-aware, so letters such as 'É' count as upper case, and
     * non-Latin digits count as digits.
     */
    private static boolean contains(String password, CharType type) {
        if (password == null) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if ((type == CharType.UPPER && Character.isUpperCase(c))
                    || (type == CharType.LOWER && Character.isLowerCase(c))
                    || (type == CharType.DIGIT && Character.isDigit(c))) {
                return true;
            }
        }
        return false;
    }
}
