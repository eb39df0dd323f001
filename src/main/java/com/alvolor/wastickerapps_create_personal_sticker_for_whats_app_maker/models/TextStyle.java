package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models;

/**
 * A Unicode letter style, e.g. bold or script: the code points of its "A" and "a". Latin letters
 * are mapped into the style, everything else is kept.
 */
public class TextStyle {
    int upperCaseA;
    int lowerCaseA;

    public TextStyle(int upperCaseA, int lowerCaseA) {
        this.upperCaseA = upperCaseA;
        this.lowerCaseA = lowerCaseA;
    }

    public String replaceChars(String text) {
        StringBuilder styled = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                // A letter maps by its offset from 'A' or 'a': 'C' becomes upperCaseA + 2. Above
                // U+FFFF, appendCodePoint writes a surrogate pair, so the result can be longer
                // than text.
                styled.appendCodePoint(upperCaseA + (c - 'A'));
            } else if (c >= 'a' && c <= 'z') {
                styled.appendCodePoint(lowerCaseA + (c - 'a'));
            } else {
                styled.append(c);
            }
        }
        return styled.toString();
    }
}
