/*
 * Edits a set of virtual key strings as plain text. setVKeys sorts the keys into groups and
 * renders them, the user edits the text or appends with addVKey, and getVKeys parses the text back
 * into a set, expanding range shortcuts such as "a-d". Entries are separated by ';' or a line
 * break, and whitespace is dropped on parsing, so a key containing spaces comes back without them.
 * getCaretVKey reads the single raw entry at the caret without parsing it.
 */
package com.mc.phonescout.common.ui;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.ui.framework.UIDefines;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

public class VKeysEditor extends JTextArea {
  private static final long serialVersionUID = 483689904871204238L;
  private static final char VKEY_DELIMITER = ';';
  /**
   * Separates groups with a blank line; getVKeys splits on each '\n', and the empty token between
   * the two breaks is skipped.
   */
  private static final String LINE_FEED = "\n\n";


  public VKeysEditor() {
    super();
    setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
    setOpaque(true);
    setWrapStyleWord(true);
    setLineWrap(true);
    setMargin(new Insets(5, 5, 5, 5));
    setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
  }


  public VKeysEditor(Set<String> vKeys) {
    this();
    setVKeys(vKeys);
  }


  public void setVKeys(Set<String> vKeys) {
    setText(groupVKeys(vKeys));
  }


  /**
   * Collects non-whitespace characters until a ';' or '\n', passes each non-empty token to
   * processBuffer, and flushes the last token after the loop. Example: "a; b-d\n\nx y" yields {a,
   * b, c, d, xy}, while empty text yields an empty set.
   */
  public Set<String> getVKeys() {
    Set<String> result = new HashSet<String>();
    String text = getText();
    StringBuffer currentVKey = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == VKEY_DELIMITER || ch == '\n') {
        if (currentVKey.length() > 0) {
          processBuffer(result, currentVKey);
          currentVKey.setLength(0);
        }
      } else if (Character.isWhitespace(ch) == false) {
        currentVKey.append(ch);
      }
    }
    if (currentVKey.length() > 0) {
      processBuffer(result, currentVKey);
    }
    return result;
  }


  /**
   * Deletes any selected text, then appends the key at the end whatever the caret position, adding
   * ';' only if the trimmed text doesn't already end in one. Examples: "a; b" plus "c" gives "a;
   * b; c", "a;" gives "a; c", and blank text gives just "c".
   */
  public void addVKey(String vKey) {
    String text = getText();
    int selectionStart = getSelectionStart();
    int selectionEnd = getSelectionEnd();
    if (selectionEnd > 0 && selectionEnd > selectionStart) {
      text = text.substring(0, selectionStart) + text.substring(selectionEnd, text.length());
    }
    if (text.trim().length() > 0) {
      if (text.trim().endsWith(String.valueOf(VKEY_DELIMITER))) {
        setText(text + " " + vKey);
      } else {
        setText(text + VKEY_DELIMITER + " " + vKey);
      }
    } else {
      setText(vKey);
    }
  }


  /**
   * Scans forward from the caret, and backward from the character before it, to the nearest ';',
   * '\n' or text bound, then returns the trimmed text between without expanding shortcuts.
   * Example: in "a; bc; d" with the caret at 4, the scans stop at 5 and 1, giving "bc".
   */
  public String getCaretVKey() {
    int caretPosition = getCaretPosition();
    String text = getText();
    int nextDelimiter = caretPosition;
    while (nextDelimiter >= 0 && nextDelimiter < text.length() && text.charAt(nextDelimiter) != VKEY_DELIMITER
        && text.charAt(nextDelimiter) != '\n') {
      nextDelimiter++;
    }
    int previousDelimiter = caretPosition - 1;
    while (previousDelimiter >= 0 && previousDelimiter < text.length() && text.charAt(previousDelimiter) != VKEY_DELIMITER
        && text.charAt(previousDelimiter) != '\n') {
      previousDelimiter--;
    }
    if (nextDelimiter - previousDelimiter <= 0 || nextDelimiter < 0 || previousDelimiter < -1) {
      return "";
    }
    return text.substring(previousDelimiter + 1, nextDelimiter).trim();
  }


  private void processBuffer(Set<String> result, StringBuffer buffer) {
    String trimmed = buffer.toString().trim();
    if (isShortcut(trimmed) == false) {
      result.add(trimmed);
    } else {
      result.addAll(expandShortcut(trimmed));
    }
  }


  /**
   * A shortcut is exactly letter-or-digit, '-', letter-or-digit, with the first below the last in
   * char order, so "d-a" is kept as a literal key.
   */
  private boolean isShortcut(String key) {
    return key.length() == 3 && key.indexOf('-') == 1 && Character.isLetterOrDigit(key.charAt(0))
        && Character.isLetterOrDigit(key.charAt(2)) && key.charAt(0) < key.charAt(2);
  }


  /**
   * Walks every char from first to last and keeps only letters and digits, so "A-z" yields A to Z
   * and a to z but not the punctuation codes between them.
   */
  private List<String> expandShortcut(String shortcut) {
    char first = shortcut.charAt(0);
    char last = shortcut.charAt(2);
    if (last > first) {
      List<String> result = new ArrayList<String>(last - first + 1);
      for (char ch = first; ch <= last; ch++) {
        if (Character.isLetterOrDigit(ch)) {
          result.add(String.valueOf(ch));
        }
      }
      return result;
    }
    return Collections.emptyList();
  }


  /**
   * Puts each key in the first matching group of five (single letter, single digit, touch-screen
   * link, timeout link, other) and sorts each group in natural string order. Each non-empty group
   * becomes one toStringLine line, followed by LINE_FEED, and the trailing separator is cut.
   * Example: {"b", "1", "a"} gives "a; b\n\n1", and an empty set gives "".
   */
  private String groupVKeys(Set<String> vKeys) {
    StringBuffer result = new StringBuffer();
    List<String> letters = new ArrayList<String>(vKeys.size());
    List<String> digits = new ArrayList<String>(vKeys.size());
    List<String> touchKeys = new ArrayList<String>(vKeys.size());
    List<String> timoutKeys = new ArrayList<String>(vKeys.size());
    List<String> others = new ArrayList<String>(vKeys.size());
    for (String vKey : vKeys) {
      if (isLetter(vKey)) {
        letters.add(vKey);
      } else if (isDigit(vKey)) {
        digits.add(vKey);
      } else if (PhoneScoutUtils.isTouchScreenLink(vKey)) {
        touchKeys.add(vKey);
      } else if (PhoneScoutUtils.isTimeoutLink(vKey)) {
        timoutKeys.add(vKey);
      } else {
        others.add(vKey);
      }
    }

    if (letters.isEmpty() == false) {
      Collections.sort(letters);
    }
    if (digits.isEmpty() == false) {
      Collections.sort(digits);
    }
    if (touchKeys.isEmpty() == false) {
      Collections.sort(touchKeys);
    }
    if (timoutKeys.isEmpty() == false) {
      Collections.sort(timoutKeys);
    }
    if (others.isEmpty() == false) {
      Collections.sort(others);
    }

    if (letters.isEmpty() == false) {
      result.append(toStringLine(letters)).append(LINE_FEED);
    }
    if (digits.isEmpty() == false) {
      result.append(toStringLine(digits)).append(LINE_FEED);
    }
    if (touchKeys.isEmpty() == false) {
      result.append(toStringLine(touchKeys)).append(LINE_FEED);
    }
    if (timoutKeys.isEmpty() == false) {
      result.append(toStringLine(timoutKeys)).append(LINE_FEED);
    }
    if (others.isEmpty() == false) {
      result.append(toStringLine(others)).append(LINE_FEED);
    }

    if (result.length() > LINE_FEED.length()) {
      result.setLength(result.length() - LINE_FEED.length());
    }

    return result.toString();
  }


  /**
   * Appends "; " after each key and cuts the final one, so ["a", "b"] becomes "a; b".
   */
  private static String toStringLine(List<String> vKeys) {
    StringBuffer result = new StringBuffer();
    for (String vKey : vKeys) {
      result.append(vKey).append(VKEY_DELIMITER).append(' ');
    }
    if (result.length() > 2) {
      result.setLength(result.length() - 2);
    }
    return result.toString();
  }


  private static boolean isLetter(String vKey) {
    return vKey != null && vKey.length() == 1 && Character.isLetter(vKey.charAt(0));
  }


  private static boolean isDigit(String vKey) {
    return vKey != null && vKey.length() == 1 && Character.isDigit(vKey.charAt(0));
  }
}
