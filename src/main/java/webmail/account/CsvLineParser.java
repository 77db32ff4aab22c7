/*
 * Splits one line into trimmed fields at commas, ignoring commas inside double quotes, inside
 * parentheses, or after a backslash; quotes, parentheses and backslashes stay in the fields.
 */
package webmail.account;

import java.util.Vector;

/**
 * CSV(Comma Separated Values) parser
**/
public class CsvLineParser {
  public String[] splitFields(String line) {

    boolean inDoubleQuote = false;
    int parenCount = 0;
    int start = 0, end = 0;
    int fieldCount = 0;
    final char openParen = '(', closeParen = ')',
    doubleQuote = '"', backSlash ='\\', comma = ',';

    char[] chars = line.toCharArray();

    Vector v = new Vector();
    for(int i=0; i < chars.length; i++) {
      char ch = chars[i];
      switch(ch) {
        case doubleQuote:
              // Quotes toggle only outside parentheses, so a quote inside "(...)" does not start a
              // quoted run.
              if (parenCount == 0) inDoubleQuote = !inDoubleQuote;
              break;
        case openParen:
              if(!inDoubleQuote) parenCount++;
              break;
        case closeParen:
              if(!inDoubleQuote) {
                  if(parenCount > 0) parenCount--;
              }
              break;
        case comma:
              if(parenCount == 0 && !inDoubleQuote) {
                end = i;
                // For `a, "b,c", (d,e)` the first comma yields "a", the comma after the closing
                // quote yields "\"b,c\"", and "(d,e)" is added below; empty fields between commas
                // are kept.
                String field = new String(line.substring(start, end));
                field = field.trim();
                start = end + 1;
                fieldCount++;
                v.addElement(field);
              }
              break;
        case backSlash:
              // Skips the next character, so `\,` never splits and `\"` never toggles quoting.
              i++;
              break;
        default: { }
      }
    } // .END For

    // Now add trailing last field to v

    String field = new String(line.substring(start));
    field = field.trim();
    // Only an empty last field is dropped, so "a,b," gives two fields.
    if(field.length() > 0) {
        v.addElement(field);
    }

    String[] fields = new String[v.size()];
    v.copyInto(fields);
    return fields;
  }
}
