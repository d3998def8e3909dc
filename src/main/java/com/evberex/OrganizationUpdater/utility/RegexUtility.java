/*
 * Evaluates user-written column-matching expressions and filter conditions against one spreadsheet
 * row (Apache POI) or one CSV record (Commons CSV), producing a text value or a true/false result.
 * findFirstRuleAndReturnTheRest cuts one token off the front of an expression, such as <column>,
 * 'literal', [cell ref], (group), or one of these prefixed by &, +, -, * or /. applyRegexRules and
 * applyRegexRulesForCSV loop over those tokens left to right, building one result string. The
 * condition checkers split a condition on its operator and compare the evaluated sides, while
 * checkFilterConditions compares a ready column value with the literal after the operator. The
 * only shared state is the injected StringFormatAndMatcher, used for whitespace cleanup and regex
 * extraction.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring service with no per-call state in fields: every formatter and buffer is created inside
 * the call that uses it, and the only field is the helper passed to the constructor.
 */
@Service
public class RegexUtility implements LoggerSupport {

    /**
     * Set only by the constructor; supplies removeUnnecessaryWhiteSpaces for cell and CSV text and
     * regexMatcher for the "/!regex!/" suffix.
     */
    private StringFormatAndMatcher stringFormatAndMatcher;

    /**
     * Expects JSON of the form {"db_column":[{"name":"value"}, ...]} and returns name → value in
     * array order; a missing "db_column" array makes the JSON library throw.
     */
    public Map<String, String> getHeaders(String matchJson) {
        Map<String, String> headerlist = new LinkedHashMap<String, String>();
        JSONObject matchObject = new JSONObject(matchJson);
        JSONArray fileColumnList = matchObject.getJSONArray("db_column");
        for (int i = 0; i < fileColumnList.length(); i++) {
            // Only one key of each object is read, so extra keys in the same object are ignored;
            // an empty object has no key and next() throws.
            String key = fileColumnList.getJSONObject(i).keys().next();
            // A repeated name replaces the earlier value but keeps its first position in the
            // LinkedHashMap; non-string values are stored through toString, so 5 becomes "5".
            headerlist.put(key, fileColumnList.getJSONObject(i).get(key).toString());
        }
        return headerlist;
    }

    /**
     * Returns at most one entry, leading token → text after it, or an empty map when the front is
     * not a recognised token (unbalanced "(", unclosed quote, any other first character); the
     * evaluators turn an empty map into an Err023 exception. Example: "<A>&'x'" gives {"<A>":
     * "&'x'"}.
     */
    public Map<String, String> findFirstRuleAndReturnTheRest(String rule) {
        Map<String, String> regexMap = new LinkedHashMap<String, String>();

        // 1. Durum: String '(' ile başlıyor mu? (Örn: "(<Net Loss> + <Tuition> *
        // '100')&&<AA>")
        if (rule.startsWith("(")) {
            // Nested groups are matched by depth, so "(<A>+('1'))&x" yields the whole
            // "(<A>+('1'))" as the key; when no closing parenthesis is found none of the later
            // branches applies to "(" and the map stays empty.
            int closingIndex = findClosingParenthesisIndex(rule);
            if (closingIndex != -1) {
                String fullParenthesisBlock = rule.substring(0, closingIndex + 1);
                String theRest = rule.substring(closingIndex + 1);
                regexMap.put(fullParenthesisBlock, theRest);
                return regexMap;
            }
        }
        // 2. Durum: String '<' ile basliyorsa.
        if (rule.startsWith("<")) {
            // With no '>' indexOf returns -1, endIdx is 0 and the token is empty, which the
            // evaluators reject as a parsing error.
            int endIdx = rule.indexOf(">") + 1;
            String target = rule.substring(0, endIdx);
            // The token sits at index 0, so removing its first occurrence strips exactly the
            // front; Pattern.quote is needed because tokens carry regex characters such as '(',
            // '[', '*' and '+'.
            String theRest = rule.replaceFirst(Pattern.quote(target), "");
            regexMap.put(target, theRest);
        }
        // 3. Durum: String ''' ile basliyorsa.
        else if (rule.startsWith("'")) {
            // Without a closing quote no entry is added and the caller reports a parsing error.
            int secondQuote = rule.indexOf("'", 1); // Metnin ilk tekrar ' çıkana kadar olan kısmını al
            if (secondQuote != -1) {
                String target = rule.substring(0, secondQuote + 1);
                String theRest = rule.replaceFirst(Pattern.quote(target), "");
                regexMap.put(target, theRest);
            }
        }
        // 4. Durum: String '&' ile basliyorsa.
        else if (rule.startsWith("&")) {
            handleSpecialPrefix(rule, "&", regexMap);
        }
        // 5. Durum: String '[' ile basliyorsa.
        else if (rule.startsWith("[")) {
            // Same cut as for "<...>": up to and including the first ']', so "[F29]&'x'" gives
            // {"[F29]": "&'x'"}.
            int endIdx = rule.indexOf("]") + 1;
            String target = rule.substring(0, endIdx);
            String theRest = rule.replaceFirst(Pattern.quote(target), "");
            regexMap.put(target, theRest);
        }
        // 6. Durum: String basinda '+' veya '-' veya '*' veya '/' varsa.
        else if (rule.matches("^[\\+\\-\\*/].*")) {
            String op = String.valueOf(rule.charAt(0));
            String restAfterOp = rule.substring(1);

            // Operatörden hemen sonra '(' geliyorsa
            // Örn: "/(<Net Loss> + <Tuition> * '100')&..."
            if (restAfterOp.startsWith("(")) {
                // Example: "/(<Net Loss>+'1')&x" gives key "/(<Net Loss>+'1')" and rest "&x"; an
                // unbalanced group leaves the map empty.
                int closingIndexInRest = findClosingParenthesisIndex(restAfterOp);
                if (closingIndexInRest != -1) {
                    // target = "/" + "(...") şeklinde al
                    String fullBlock = op + restAfterOp.substring(0, closingIndexInRest + 1);
                    String theRest = restAfterOp.substring(closingIndexInRest + 1);
                    regexMap.put(fullBlock, theRest);
                }
            } else {
                // Operatörden sonra normal bir sözcük var (Örn: /<Col> veya /'100')
                handleSpecialPrefix(rule, op, regexMap);
            }
        }

        // Callers take only the first key, so this map is used as a pair, not as a collection.
        return regexMap;
    }

    // Önek (&, +, -, *, /) ve hemen ardından gelen <..>, '..' veya [..] bloğunu anahtar olarak alır.
    private void handleSpecialPrefix(String rule, String prefix, Map<String, String> regexMap) {
        // prefix is always a single character here, so rest begins with the operand.
        String rest = rule.substring(prefix.length());
        String subTarget = "";
    
        // An unterminated operand makes indexOf return -1, the substring end 0 and subTarget
        // empty, so no entry is added.
        if (rest.startsWith("<")) {
            subTarget = rest.substring(0, rest.indexOf(">") + 1);
        } else if (rest.startsWith("'")) {
            subTarget = rest.substring(0, rest.indexOf("'", 1) + 1);
        } else if (rest.startsWith("[")) {
            subTarget = rest.substring(0, rest.indexOf("]") + 1);
        }
    
        // An empty subTarget also covers operands of any other kind, leaving the map empty for the
        // caller to reject.
        if (!subTarget.isEmpty()) {
            String fullKey = prefix + subTarget;
            // Removes the prefix and operand from the front, e.g. "&<A><B>" leaves "<B>".
            String theRest = rule.replaceFirst(Pattern.quote(fullKey), "");
            regexMap.put(fullKey, theRest);
        }
    }

    /**
     * Only the text after the operator is read; the left side of the condition is ignored and
     * columnValue is compared instead. "!=" is tested before "=", and ">=" and "<=" before "=",
     * because "=" occurs in all of them. Column tokens are left out when looking for ">=", so the
     * '>' that closes "<A>='x'" is not read as part of it. A condition with no operator gives false.
     */
    public Boolean checkFilterConditions(String condition, String columnValue) {

        // "!=" is the exact opposite of the "=" branch below: same value extraction, inverted
        // result.
        if (condition.contains("!=")) {

            // * ve ? wildcard olarak kullanılabilir.
            if (!condition.contains("*") && !condition.contains("?")) {
                // Example: condition "<Status>!='Closed'" with value "closed" compares "Closed"
                // ignoring case, so the result is false.
                if (condition.substring(condition.indexOf("!=") + 2).replace("'", "").trim().equalsIgnoreCase(columnValue)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // The replacement runs on the whole condition before cutting, but only the text
                // after the operator is used; other regex characters in that text keep their regex
                // meaning, so '.' matches any character.
                condition = condition.replace("?", ".").replace("*", ".*");
                condition = condition.substring(condition.indexOf("!=") + 2).replace("'", "").trim();
                Pattern wildCardPattern = Pattern.compile(condition, Pattern.CASE_INSENSITIVE); // Büyük küçük harf ayrımı yapmayacak
                Matcher match = wildCardPattern.matcher(columnValue);
                // matches() requires the whole value to fit: "act*" becomes "act.*", which matches
                // "Active" but not "Inactive".
                if (match.matches()) {
                    return false;
                } else {
                    return true;
                }
            }
        } else if (hasGreaterOrEqual(condition)) {
            try {
                // Example: "<Age>>='18'" with value "20" tests 18 <= 20 and returns true; the
                // value must be a whole number, so "20.5" fails to parse.
                if (Integer.parseInt(condition.substring(condition.indexOf(">=") + 2).replace("'", "").trim()) <= Integer.parseInt(columnValue)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                // Any exception, not only a parse failure, lands here and the row is treated as
                // not matching.
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value " + columnValue
                        + " could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("<=")) {
            try {
                // Example: "<Age><='18'" with value "20" tests 18 >= 20 and returns false.
                if (Integer.parseInt(condition.substring(condition.indexOf("<=") + 2).replace("'", "").trim()) >= Integer.parseInt(columnValue)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value " + columnValue
                        + " could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("=")) {
            // Büyük - küçük harf duyarsız.
            // * ve ? wildcard olarak kullanılabilir.
            if (!condition.contains("*") && !condition.contains("?")) {
                // Only the first '=' separates the sides, so "<A>='a=b'" compares against "a=b";
                // all quotes are removed, including any inside the literal.
                if (condition.substring(condition.indexOf("=") + 1).replace("'", "").trim().equalsIgnoreCase(columnValue)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Same wildcard rules as the "!=" branch, but a full match gives true.
                condition = condition.replace("?", ".").replace("*", ".*");
                condition = condition.substring(condition.indexOf("=") + 1).replace("'", "").trim();
                Pattern wildCardPattern = Pattern.compile(condition, Pattern.CASE_INSENSITIVE); // Büyük küçük harf ayrımı yapmayacak
                Matcher match = wildCardPattern.matcher(columnValue);
                if (match.matches()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Reached only when the condition holds none of the operators.
        return false;
    }

    // -------------------------------------------------------------------------------------------------------------------
    
     public String applyRegexRules(String regexRules, List<String> fileHeaderList, Sheet sheet, Row row, Boolean isColumnDate) throws SomethingWentWrong {

        // Tokens are applied strictly left to right with no operator precedence: "'2'+'3'*'4'"
        // becomes "2", then "5", then "20"; parentheses are the only grouping.
        DataFormatter formatter = new DataFormatter();
        String key;
        Map<String, String> rule;
        StringBuilder cellInfo = new StringBuilder();
        // Pattern "0.#####" prints up to five decimals and drops trailing zeros: 5.0 gives "5",
        // 12.3456789 gives "12.34568"; separators follow the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("0.#####");
        // Used whenever isColumnDate is true, so every numeric cell read by the expression is
        // printed as a date, e.g. "2021-03-15".
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // Bosluk Operatorlerin basinda ve sonunda olabilir. Orn: & <Org Test> & Item1 &
        // Item2, or /<Column XX>/ gibi

        regexRules = regexRules.replaceAll("\\s*&\\s*", "&"); // & isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[+]\\s*", "+"); // + isareti etrafinda bosluk varsa kaldiriliyor.
        // These passes act on the whole string, including column names and literals, so "<Net -
        // Loss>" becomes "<Net-Loss>" and must match a header written that way.
        regexRules = regexRules.replaceAll("\\s*[-]\\s*", "-"); // - isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[*]\\s*", "*"); // * isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[/]\\s*", "/"); // / isareti etrafinda bosluk varsa kaldiriliyor.

        // Each pass removes one token from the front; the loop also ends when arithmetic failure
        // or division by zero empties regexRules.
        while (regexRules.length() > 0) {

            rule = findFirstRuleAndReturnTheRest(regexRules);

            // An empty map means no recognised token, so key becomes "" and falls through to the
            // Err023 exception at the end of the chain.
            if (rule.keySet().iterator().hasNext()) {
                key = rule.keySet().iterator().next();
            } else {
                key = "";
            }

            if (key.startsWith("<")) {
                // Kolon adının başındaki ve sonundaki boşluklar göz ardı ediliyor.
                // örn: "< Statement Month>" yazılmışsa "Statement Month" kolonuna bakılıyor.

                // Operator icindeki kolonu buluyoruz.
                Cell cell = row.getCell(fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">")).trim()));

                // This cleaned text feeds the regex suffix and non-numeric cells; numeric cells
                // are reformatted below instead.
                String formattedCellValue = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(formatter.formatCellValue(cell));

                // Example: rest "/!\d+!/&'x'" removes "/!" to get "\d+!/&'x'", cuts at the "!/"
                // index from the unmodified rest (5), giving "\d+!/", and the last replace leaves
                // "\d+".
                if (rule.get(key).startsWith("/!")) {
                    String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                    cellInfo.append(stringFormatAndMatcher.regexMatcher(regex, formattedCellValue));

                    // The regex segment must go before the key is removed; otherwise the next
                    // token would start with "/" and be read as a division.
                    regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                } else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
                    // Only cells whose type is NUMERIC are reformatted; a missing cell takes the
                    // text path, where DataFormatter gives an empty string.
                    if (Objects.nonNull(cell) && cell.getCellType().toString().equals("NUMERIC")) {
                        if (isColumnDate) {
                            cellInfo.append(dateTimeFormatter.format(cell.getDateCellValue()));
                        } else {
                            cellInfo.append(decimalFormat.format(cell.getNumericCellValue()));
                        }
                    } else {
                        cellInfo.append(formattedCellValue);
                    }
                    cellInfo.append(",");
                } else {
                    if (Objects.nonNull(cell) && cell.getCellType().toString().equals("NUMERIC")) {
                        if (isColumnDate) {
                            cellInfo.append(dateTimeFormatter.format(cell.getDateCellValue()));
                        } else {
                            cellInfo.append(decimalFormat.format(cell.getNumericCellValue()));
                        }
                    } else {
                        cellInfo.append(formattedCellValue);
                    }
                }
            } else if (key.startsWith("'")) {

                // Tekrnaya eklenen ', basina ve sonuna koyulur.
                // Yani üst düzeyde (Üst rulelarda) tek tırnak basına ve sonuna eklendi alt
                // düzeyde çıkarılır.
                cellInfo.append(key.replaceAll("'", ""));

            } else if (key.startsWith("&")) {

                // Concatenation reads the column name exactly as written between the brackets,
                // without the trimming used for a leading "<...>" token.
                if (key.replace("&", "").startsWith("<")) {

                    Cell cell = row.getCell(fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">"))));
                    String formattedCellValue = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(formatter.formatCellValue(cell));

                    // The regex suffix works as for a plain column token: the extracted text is
                    // appended and the segment removed from the expression.
                    if (rule.get(key).startsWith("/!")) {
                        String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                        cellInfo.append(stringFormatAndMatcher.regexMatcher(regex, formattedCellValue));

                        regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                    } else {
                        if (Objects.nonNull(cell) && cell.getCellType().toString().equals("NUMERIC")) {
                            if (isColumnDate) {
                                cellInfo.append(dateTimeFormatter.format(cell.getDateCellValue()));
                            } else {
                                cellInfo.append(decimalFormat.format(cell.getNumericCellValue()));
                            }
                        } else {
                            // Non-numeric values here are appended as DataFormatter returns them,
                            // without the whitespace cleanup the "<...>" branch applies.
                            cellInfo.append(formatter.formatCellValue(cell));
                        }
                    }

                } else if (key.replace("&", "").startsWith("'")) {
                    // Tekrnaya eklenen ', basina ve sonuna koyulur.
                    // Yani üst düzeyde (Üst rulelarda) tek tırnak basına ve sonuna eklendi alt
                    // düzeyde çıkarılır.
                    cellInfo.append(key.replace("&", "").replaceAll("'", ""));
                } else if (key.replace("&", "").startsWith("[")) {

                    // Letters are stripped to get the row: "&[F29]" gives "29"; "&[F]" has no
                    // digits, so the current row is used.
                    String rowNumber = key.replace("&", "").replace("[", "").replace("]", "").replaceAll("[a-zA-Z]+", "");

                    if (rowNumber.isEmpty()) {
                        // Gelen [F] şeklinde ise (satır numarası yoksa) mevcut satır kullanılır.
                        rowNumber = String.valueOf(row.getRowNum() + 1);
                    }

                    String columnName = key.replace("&", "").replace("[", "").replace("]", "").replaceAll("[0-9]+", "");
                    // Sheet rows are zero-based while the reference is one-based, hence the -1;
                    // convertColStringToIndex maps "F" to 5 and "AA" to 26.
                    Cell fixedCell = sheet.getRow(Integer.parseInt(rowNumber) - 1).getCell(CellReference.convertColStringToIndex(columnName));

                    // Numeric values from a concatenated cell reference always use the decimal
                    // format; isColumnDate is not consulted in this branch.
                    if (Objects.nonNull(fixedCell) && fixedCell.getCellType().toString().equals("NUMERIC")) {
                        cellInfo.append(decimalFormat.format(fixedCell.getNumericCellValue()));
                    } else {
                        cellInfo.append(formatter.formatCellValue(fixedCell));
                    }
                }
            } else if (key.startsWith("[")) { // Eğer key String başında '[' ile basluyorsa E5, F29 gibi...

                // CellReference.convertColStringToIndex fonksiyonu Bu degeri Saysal karsiligina
                // çevirecek ki Cell degerini elde edebilsinler...
                String rowNumber = key.replace("[", "").replace("]", "").replaceAll("[a-zA-Z]+", "");

                if (rowNumber.isEmpty()) {
                    // Gelen [F] şeklinde ise (satır numarası yoksa) mevcut satır kullanılır.
                    rowNumber = String.valueOf(row.getRowNum() + 1);
                }

                String columnName = key.replace("[", "").replace("]", "").replaceAll("[0-9]+", "");
                // Same reference parsing as the "&[...]" branch above: "[E5]" reads row index 4,
                // column index 4.
                Cell fixedCell = sheet.getRow(Integer.parseInt(rowNumber) - 1).getCell(CellReference.convertColStringToIndex(columnName));

                if (Objects.nonNull(fixedCell) && fixedCell.getCellType().toString().equals("NUMERIC")) {
                    if (isColumnDate) {
                        cellInfo.append(dateTimeFormatter.format(fixedCell.getDateCellValue()));
                    } else {
                        cellInfo.append(decimalFormat.format(fixedCell.getNumericCellValue()));
                    }
                } else {
                    String fixedCellString = formatter.formatCellValue(fixedCell);
                    // Only the first line of a multi-line text cell is kept, e.g. "Total\nNote"
                    // gives "Total".
                    if (fixedCellString.contains("\n")) {
                        fixedCellString = fixedCellString.substring(0, fixedCellString.indexOf("\n"));
                    }
                    cellInfo.append(fixedCellString);
                }

            } else if (key.startsWith("(")) {
                // A leading group is evaluated on its own, and its result starts the running value.
                cellInfo.append(applyRegexRules(key.substring(1, key.length() - 1), fileHeaderList, sheet, row, isColumnDate));
            } else {

                /*
                 * Tüm bu else if işlemlrden sonra, Eğer operotörler + - * / ile basliyorsa
                 * isleme sokulur.
                 */

                if (key.startsWith("+") || key.startsWith("-") || key.startsWith("*") || key.startsWith("/")) {
                    // The operator acts on the whole running value built so far, which the switch
                    // then replaces with the result.
                    try {
                        String firstKeyChar = String.valueOf(key.charAt(0));

                        // The running value may carry the locale's comma decimal separator, so
                        // "3,5" is read as 3.5; an operator with nothing before it parses an empty
                        // string and ends as "Non-Numeric".
                        Double firstNumber = Double.parseDouble(cellInfo.toString().replace(",", "."));

                        // İkinci sayı, operatörden sonra gelen ifadeden (parantez bloğu, kolon,
                        // sabit değer ya da hücre referansı) hesaplanır.
                        Double secondNumber = 0.0;

                        // replace drops every copy of the operator character, not only the first;
                        // the result is used only to see what the operand starts with.
                        if ((key.replace(firstKeyChar, "").startsWith("("))) {
                            // Örn: String key = "*(<Col A> + '50')" olsun
                            // firstKeyChar = "*", restOfKey = "(<Col A> + '50')"

                            String restOfKey = key.replaceFirst(Pattern.quote(firstKeyChar), "");

                            // Parantez bloğunu rekursif olarak çöz
                            int closingIndex = findClosingParenthesisIndex(restOfKey);
                            // A group is evaluated recursively on the same row and its text result
                            // parsed, so "*(<A>+'50')" with A=10 gives a second number of 60.
                            if (closingIndex != -1) {
                                // Parantezin içindeki metni al (Örn: <Col A> + '50')
                                String contentInside = restOfKey.substring(1, closingIndex);

                                // İçeriği değerlendir
                                String resultInside = applyRegexRules(contentInside, fileHeaderList, sheet, row, isColumnDate);

                                // Sonucu Double'a çevir
                                secondNumber = Double.parseDouble(resultInside.replace(",", "."));
                            }
                        }
                        // Önceki key işaretlerinden sonra '<' ile basliyorsa...
                        if (key.replace(firstKeyChar, "").startsWith("<")) {
                            // Operator içindeki kolonu buluyoruz.
                            Cell cell = row.getCell(fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">"))));
                            // A text cell throws IllegalStateException and a missing cell
                            // NullPointerException; both are caught below as "Non-Numeric".
                            secondNumber = cell.getNumericCellValue();
                        } else if (key.replace(firstKeyChar, "").startsWith("'")) {
                            // Tekrnaya eklenen ', basina ve sonuna koyulur.
                            // Yani üst düzeyde (Üst rulelarda) tek tırnak basına ve sonuna eklendi alt
                            // düzeyde çıkarılır.
                            secondNumber = Double.parseDouble(key.replace(firstKeyChar, "").replaceAll("'", ""));
                        } else if (key.replace(firstKeyChar, "").startsWith("[")) {
                            // CellReference.convertColStringToIndex fonksiyonu Bu degeri Saysal karsiligina
                            // çevirecek ki Cell degerini elde edebilsinler...
                            String rowNumber = key.replace(firstKeyChar, "").replace("&", "").replace("[", "").replace("]", "").replaceAll("[a-zA-Z]+", "");

                            // Same one-based row rule as for cell references elsewhere: "+[F]"
                            // reads column F on the current row.
                            if (rowNumber.isEmpty()) {
                                // Gelen [F] şeklinde ise (satır numarası yoksa) mevcut satır kullanılır.
                                rowNumber = String.valueOf(row.getRowNum() + 1);
                            }

                            String columnName = key.replace(firstKeyChar, "").replace("&", "").replace("[", "").replace("]", "").replaceAll("[0-9]+", "");
                            // The referenced cell must hold a number; a text cell or a missing row
                            // or cell throws and is caught below as "Non-Numeric".
                            secondNumber = sheet.getRow(Integer.parseInt(rowNumber) - 1).getCell(CellReference.convertColStringToIndex(columnName)).getNumericCellValue();

                        }

                        // setLength(0) discards the previous running value, so the formatted
                        // result becomes the new left operand for the next operator.
                        switch (firstKeyChar) {
                            case "+":
                                cellInfo.setLength(0);
                                cellInfo.append(decimalFormat.format(firstNumber + secondNumber));
                                break;
                            case "-":
                                cellInfo.setLength(0);
                                cellInfo.append(decimalFormat.format(firstNumber - secondNumber));
                                break;
                            case "*":
                                cellInfo.setLength(0);
                                cellInfo.append(decimalFormat.format(firstNumber * secondNumber));
                                break;
                            case "/":
                                cellInfo.setLength(0);
                                // Example: 5/0 is infinite and yields "Undefined-Number"; 0/0 is
                                // NaN, not infinite, and yields "0" below.
                                if (!Double.isInfinite(firstNumber / secondNumber)) {
                                    String form = decimalFormat.format(firstNumber / secondNumber);
                                    // 0/0 bölmesi NaN verdiği için bu kontrol eklendi.
                                    cellInfo.append(form.equals("NaN") ? "0" : form);
                                } else {
                                    cellInfo.setLength(0);
                                    cellInfo.append("Undefined-Number");
                                    // Emptying the expression stops the loop, so no later token
                                    // can change "Undefined-Number".
                                    regexRules = "";
                                }
                                break;
                        }
                    } catch (NumberFormatException | IllegalStateException | NullPointerException numberFormatException) {
                        // Any unreadable number ends evaluation with "Non-Numeric" as the whole
                        // result, discarding earlier output.
                        numberFormatException.printStackTrace();
                        cellInfo.setLength(0);
                        cellInfo.append("Non-Numeric");
                        regexRules = "";
                    }
                } else {
                    // Reached for any token none of the branches handles, including the empty key
                    // from an unrecognised front.
                    getLogger().error("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
                    throw new SomethingWentWrong(
                            "Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
                }
            }
            // The key is always at the front, so its first occurrence is the one removed.
            regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
        }

        // At most one comma is stripped from each end, e.g. ",a,b," becomes "a,b".
        if (cellInfo.toString().startsWith(",")) {
            cellInfo.deleteCharAt(0);
        }

        if (cellInfo.toString().endsWith(",")) {
            cellInfo.deleteCharAt(cellInfo.length() - 1);
        }

        return cellInfo.toString();
    }

    // CSV Parser icin yazilan fonksiyon...
    public String applyRegexRulesForCSV(String regexRules, CSVRecord line, Map<String,Integer> headerIndexList) throws SomethingWentWrong {

        // CSV rules handle only "<col>", "'literal'", "&<col>" and "&'literal'" tokens, with the
        // regex suffix; groups, cell references and arithmetic raise Err023. Values are used as
        // read from the record, without numeric or date reformatting.
        Map<String, String> rule;
        StringBuilder cellInfo = new StringBuilder();
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // Same whitespace normalisation as the spreadsheet evaluator, so the tokenizer sees the
        // same forms.
        regexRules = regexRules.replaceAll("\\s*&\\s*", "&"); // & isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[+]\\s*", "+"); // + isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[-]\\s*", "-"); // - isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[*]\\s*", "*"); // * isareti etrafinda bosluk varsa kaldiriliyor.
        regexRules = regexRules.replaceAll("\\s*[/]\\s*", "/"); // / isareti etrafinda bosluk varsa kaldiriliyor.        

        // Each pass removes one token from the front until the expression is empty.
        while (regexRules.length() > 0) {

            rule = findFirstRuleAndReturnTheRest(regexRules);

            String key;
            if (rule.keySet().iterator().hasNext()) {
                key = rule.keySet().iterator().next();
            } else {
                key = "";
            }

            if (key.startsWith("<")) {
                // Header matching is loose: it ignores case and either name may contain the other,
                // but a header equal to the token wins and a blank header matches nothing. "<Org>"
                // can therefore match "Organization Name". No match gives an empty string.
                String searchKey = key.replace("<", "").replace(">", "").toLowerCase().trim();
                // The stream takes the first matching header after sorting, reads its value from
                // the record by index and cleans its whitespace.
                String column = headerIndexList.entrySet().stream()
                        .filter(e -> {
                            String mapKey = e.getKey().toLowerCase();
                            return !mapKey.isBlank() && (mapKey.contains(searchKey) || searchKey.contains(mapKey));
                        })
                        .sorted(Comparator.comparing(e -> !e.getKey().toLowerCase().trim().equals(searchKey)))
                        .map(e -> line.get(e.getValue()))
                        .map(stringFormatAndMatcher::removeUnnecessaryWhiteSpaces)
                        .findFirst()
                        .orElse("");
                // The regex suffix is extracted and removed exactly as in applyRegexRules.
                if (rule.get(key).startsWith("/!")) {
                    String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                    cellInfo.append(stringFormatAndMatcher.regexMatcher(regex, column));
                    regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                } else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
                    // Adjacent columns are joined with a comma that the final trim removes from
                    // the end.
                    cellInfo.append(column);
                    cellInfo.append(",");
                } else {
                    cellInfo.append(column);
                }
            } else if (key.startsWith("'")) {
                // Every quote in the token is removed, leaving the literal text.
                cellInfo.append(key.replaceAll("'", ""));
            } else if (key.startsWith("&")) {
                // A "&" followed by a cell reference or anything else matches neither case below
                // and adds nothing.
                if (key.replace("&", "").startsWith("<")) {
                    // Unlike the loose "<...>" match above, this is an exact, case-sensitive
                    // lookup of the name as written.
                    String column = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(line.get(headerIndexList.get(key.replace("&", "").replace("<", "").replace(">", ""))));
                    if (rule.get(key).startsWith("/!")) {
                        String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                        cellInfo.append(stringFormatAndMatcher.regexMatcher(regex, column));
                        regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                    } else {
                        cellInfo.append(column);
                    }
                } else if (key.replace("&", "").startsWith("'")) {
                    cellInfo.append(key.replace("&", "").replaceAll("'", ""));
                }
            }else {
                // Tokens starting with "[", "(", or an arithmetic operator, and the empty key from
                // an unrecognised front, all end here.
                getLogger().error("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
                throw new SomethingWentWrong(
                        "Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
            }
            // The key is at the front, so removing its first occurrence consumes it.
            regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
        }
        // One leading and one trailing comma are stripped, as in applyRegexRules.
        if (cellInfo.toString().startsWith(",")) {
            cellInfo.deleteCharAt(0);
        }

        if (cellInfo.toString().endsWith(",")) {
            cellInfo.deleteCharAt(cellInfo.length() - 1);
        }

        return cellInfo.toString();
    }
    
     /**
      * Both sides are expressions evaluated on the current row. Checks run in the order !=, >=,
      * <=, =, IN, so a condition containing '=' anywhere never reaches IN. Column tokens are left
      * out when looking for ">=", as in checkFilterConditions. Unrecognised conditions give false.
      */
     public Boolean checkColumnConditions(String condition, List<String> fileHeaderList, Sheet sheet, Row row, Boolean isColumnDate) throws SomethingWentWrong {
        // Both sides are evaluated as full expressions and compared as exact, case-sensitive
        // strings.
        if (condition.contains("!=")) {
            // Only the first two pieces of the split are used, so text after a second "!=" is
            // ignored.
            String[] splitCondition = condition.split("!=");
            // These sides are not trimmed, so "<A> != 'x'" passes " 'x'" on; a token starting with
            // a space is not recognised and applyRegexRules throws.
            if (applyRegexRules(splitCondition[0], fileHeaderList, sheet, row, isColumnDate).equals(applyRegexRules(splitCondition[1], fileHeaderList, sheet, row, isColumnDate))) {
                return false;
            } else {
                return true;
            }
        } else if (hasGreaterOrEqual(condition)) {
            try {
                // Example: "<Qty>>='10'" splits into "<Qty>" and "'10'"; with Qty 12 it tests 12
                // >= 10 and returns true.
                String[] splitCondition = condition.split(">=");
                // Integer.parseInt rejects decimals, so a side evaluating to "12.5" fails and the
                // result is false.
                if (Integer.parseInt(applyRegexRules(splitCondition[0], fileHeaderList, sheet, row, isColumnDate).trim()) >= Integer
                        .parseInt(applyRegexRules(splitCondition[1], fileHeaderList, sheet, row, isColumnDate).trim())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                // This catch also takes SomethingWentWrong from evaluating either side, turning a
                // parsing error into false.
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition
                        + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("<=")) {
            try {
                // Example: "<Qty><='10'" splits at the first "<=" into "<Qty>" and "'10'".
                String[] splitCondition = condition.split("<=");
                if (Integer.parseInt(applyRegexRules(splitCondition[0], fileHeaderList, sheet, row, isColumnDate).trim()) <= Integer
                        .parseInt(applyRegexRules(splitCondition[1], fileHeaderList, sheet, row, isColumnDate).trim())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition
                        + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("=")) {
            // Splitting on every '=' means a literal holding '=' is cut apart; sides are trimmed
            // before evaluation here, unlike the "!=" branch.
            String[] splitCondition = condition.split("=");
            if (applyRegexRules(splitCondition[0].trim(), fileHeaderList, sheet, row, isColumnDate)
                    .equals(applyRegexRules(splitCondition[1].trim(), fileHeaderList, sheet, row, isColumnDate))) {
                return true;
            } else {
                return false;
            }
        } else if (condition.contains(" IN ")) {
            // Example: "<Code> IN ('A','B')" evaluates <Code> once and compares it with each
            // evaluated list item, returning true on the first exact match.
            String[] splitCondition = condition.split(" IN ");
            if (splitCondition.length == 2) {
                String firstOperator = applyRegexRules(splitCondition[0].strip(), fileHeaderList, sheet, row, isColumnDate);
                if (splitCondition[1].strip().startsWith("(") && splitCondition[1].strip().endsWith(")")) {
                    String secondOperators = splitCondition[1].strip().substring(1, splitCondition[1].strip().length() - 1);
                    // Items are split on every comma, so a literal such as 'a,b' is read as two
                    // items.
                    String[] splitSecondOperators = secondOperators.split(",");
                    for (String secondOperator : splitSecondOperators) {
                        if (firstOperator.equals(applyRegexRules(secondOperator.strip(), fileHeaderList, sheet, row, isColumnDate))) {
                            return true;
                        }
                    }
                } else {
                    // Without enclosing parentheses no item is compared and the condition is
                    // false.
                    getLogger().warn("Filter condition {} could not be parsed. When using \"IN\" reserved word, second operator in the condition should be enclosed within"
                            + " parenthesis i.e. \"(\" and \")\".", condition);
                }
            } else {
                getLogger().warn("Filter condition {} could not be parsed. Only a single \"IN\" reserved word is allowed.", condition);
            }

            // Every IN path that finds no match, including both malformed forms, ends here as
            // false.
            return false;
        }
        return false;
    }

    /**
     * Same operator order and comparison rules as checkColumnConditions, with each side evaluated
     * by applyRegexRulesForCSV against the record.
     */
    public Boolean checkColumnConditionsForCSV(String condition, CSVRecord line, Map<String,Integer> headerIndexList) throws SomethingWentWrong {
        if (condition.contains("!=")) {
            String[] splitCondition = condition.split("!=");
            // Sides are not trimmed here either, so spaces around "!=" reach the CSV evaluator.
            if (applyRegexRulesForCSV(splitCondition[0], line, headerIndexList).equals(applyRegexRulesForCSV(splitCondition[1], line, headerIndexList))) {
                return false;
            } else {
                return true;
            }

        } else if (hasGreaterOrEqual(condition)) {
            try {
                String[] splitCondition = condition.split(">=");
                // Both sides must evaluate to whole numbers; CSV values are not reformatted, so
                // "10.0" fails to parse.
                if (Integer.parseInt(applyRegexRulesForCSV(splitCondition[0], line, headerIndexList).trim()) >= Integer
                        .parseInt(applyRegexRulesForCSV(splitCondition[1], line, headerIndexList).trim())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                // Parsing errors from evaluating a side are caught here too and give false.
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition
                        + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("<=")) {
            try {
                String[] splitCondition = condition.split("<=");
                if (Integer.parseInt(applyRegexRulesForCSV(splitCondition[0], line, headerIndexList).trim()) <= Integer
                        .parseInt(applyRegexRulesForCSV(splitCondition[1], line, headerIndexList).trim())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition
                        + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("=")) {
            // Sides are trimmed and compared exactly and case-sensitively.
            String[] splitCondition = condition.split("=");
            if (applyRegexRulesForCSV(splitCondition[0].trim(), line, headerIndexList).equals(applyRegexRulesForCSV(splitCondition[1].trim(), line, headerIndexList))) {
                return true;
            } else {
                return false;
            }
        } else if (condition.contains(" IN ")) {
            // Same IN handling as the spreadsheet version: one IN, a parenthesised comma list,
            // first exact match wins.
            String[] splitCondition = condition.split(" IN ");
            if (splitCondition.length == 2) {
                String firstOperator = applyRegexRulesForCSV(splitCondition[0].strip(), line, headerIndexList);
                if (splitCondition[1].strip().startsWith("(") && splitCondition[1].strip().endsWith(")")) {
                    String secondOperators = splitCondition[1].strip().substring(1, splitCondition[1].strip().length() - 1);
                    String[] splitSecondOperators = secondOperators.split(",");
                    for (String secondOperator : splitSecondOperators) {
                        if (firstOperator.equals(applyRegexRulesForCSV(secondOperator.strip(), line, headerIndexList))) {
                            return true;
                        }
                    }
                } else {
                    getLogger().warn("Filter condition {} could not be parsed. When using \"IN\" reserved word, second operator should be enclosed within" +
                            " parenthesis i.e. \"(\" and \")\".", condition);
                }
            } else {
                getLogger().warn("Filter condition {} could not be parsed. Only a single \"IN\" reserved word is allowed.", condition);
            }

            return false;
        }

        // No operator found, so the condition is false.
        return false;
    }
    
    /**
     * Column tokens are left out when looking for ">=", so the '>' that closes "<A>='x'" is not
     * read as part of it.
     */
    public static boolean hasGreaterOrEqual(String condition) {
        // Example: "<A>>='5'" becomes ">='5'", which is true; "<A>='x'" becomes "='x'", which is
        // false.
        return condition.replaceAll("<[^<>]*>", "").contains(">=");
    }

     /**
      * Expects text starting with "(", and returns the index where nesting depth first falls back
      * to zero; every caller in this class passes such text.
      */
     private int findClosingParenthesisIndex(String text) {
        int counter = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                counter++;
            } else if (text.charAt(i) == ')') {
                counter--;
                // Example: for "(<A>+('1'))&x" depth goes 1, 2, 1, 0 and index 10 is returned;
                // parentheses inside quotes are counted too.
                if (counter == 0) {
                    return i;
                }
            }
        }
        // -1 means the group never closes; callers then add no entry or skip the operand.
        return -1;
    }

    /**
     * Constructor injection by Spring; this is the only place the helper field is assigned.
     */
    public RegexUtility(final StringFormatAndMatcher stringFormatAndMatcher) {
        this.stringFormatAndMatcher = stringFormatAndMatcher;
    }

}
