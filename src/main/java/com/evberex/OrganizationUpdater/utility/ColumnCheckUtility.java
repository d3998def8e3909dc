/*
 * Reads the db_column array of a column-match JSON and checks that a source's headers cover the
 * database columns it names. An entry is either a JSON object whose first key is a column name, or
 * text where names sit between '<' and '>' with an optional expression between '[' and ']'.
 * getDbColumnNames and getHeaderRegexIfExist extract the names and a name-to-expression map from
 * the same JSON. compareDbAndSourceColumnLists compares both results with the source headers after
 * one normalization, and throws Err007 listing what is missing unless the path mentions LDAP.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ColumnCheckUtility implements LoggerSupport {
   /**
    * Here gets DB column names into List then return this lis for comparing
    */

   public List<String> getDbColumnNames(String matchJson) {
      JSONObject matchObject = new JSONObject(matchJson);
      JSONArray fileColumnList = matchObject.getJSONArray("db_column");
      List<String> columnList = new ArrayList<>();

      for(int i = 0; i < fileColumnList.length(); ++i) {
         String columnNameString = fileColumnList.get(i).toString();
         // An entry with '[' but no '<' is taken as a JSON object, and its first key is the name.
         // Entries with no '<' or several '<' go through the loop, which collects every <...>
         // segment: "<Name>&<Surname>" gives Name and Surname, and an entry with neither '<' nor
         // '[' adds nothing. A single '<' yields one name, so "<Phone>" gives Phone.
         if (columnNameString.contains("[") && Boolean.FALSE.equals(columnNameString.contains("<"))) {
            columnList.add(fileColumnList.getJSONObject(i).keySet().stream().findFirst().get());
         } else if (!columnNameString.contains("<") || columnNameString.indexOf("<") != columnNameString.lastIndexOf("<")) {
            while (columnNameString.contains("<")) {
               columnList.add(columnNameString.substring(columnNameString.indexOf("<") + 1, columnNameString.indexOf(">")));
               if (columnNameString.indexOf(">") + 1 <= columnNameString.length()) {
                  columnNameString = columnNameString.substring(columnNameString.indexOf(">") + 1);
               }
            }
         } else {
            columnList.add(columnNameString.substring(columnNameString.indexOf("<") + 1, columnNameString.indexOf(">")));
         }
      }
      return columnList;
   }


   public Map<String,String> getHeaderRegexIfExist(String matchJson) throws SomethingWentWrong {
      Map<String,String> regexMap = new HashMap<>();
      JSONObject matchObject = new JSONObject(matchJson);
      JSONArray fileColumnList = matchObject.getJSONArray("db_column");
      for(int i = 0; i < fileColumnList.length() ; i++){
         String columnNameString= fileColumnList.get(i).toString();
         try {
            // With '[' and ']', the trimmed text inside the first brackets is stored under the
            // first <...> name, or under the object's first key when there is no '<'. For example,
            // "<Phone>[ \d+ ]" maps Phone to \d+.
            if (columnNameString.contains("[") && columnNameString.contains("]")) {
               if (columnNameString.contains("<")) {
                  regexMap.put(columnNameString.substring(columnNameString.indexOf("<")+1, columnNameString.indexOf(">")), columnNameString.substring(columnNameString.indexOf("[")+1, columnNameString.indexOf("]")).trim());
               } else {
                  regexMap.put(fileColumnList.getJSONObject(i).keySet().stream().findFirst().get(),columnNameString.substring(columnNameString.indexOf("[")+1, columnNameString.indexOf("]")).trim());
               }
            }
            // An entry with several '<' and no '&' maps its first name to the entry text with
            // every occurrence of that name removed, replacing any bracket value stored just
            // above. For example, "<A> <B>" maps A to "<> <B>".
            if(columnNameString.indexOf("<") != columnNameString.lastIndexOf("<") && Boolean.FALSE.equals(columnNameString.contains("&"))){
               regexMap.put(columnNameString.substring(columnNameString.indexOf("<")+1,columnNameString.indexOf(">")), columnNameString.replace(columnNameString.substring(columnNameString.indexOf("<")+1, columnNameString.indexOf(">")), ""));
            }
         } catch (Exception exception){
            exception.printStackTrace();
            getLogger().error("Err028: "+columnNameString+" Header Expression Not Parseable. Please control Column Match expressions.");
            throw new SomethingWentWrong("Err028: "+columnNameString+" Header Expression Not Parseable. Please control Column Match expressions.");
         }
      }
      return regexMap;
   }

   /**
    * Compare found db column names and source columns, if any mismatch after comparison, send log which one missing between
    */
   public void compareDbAndSourceColumnLists(List<String> dbColumnList, String matchJson, List<String> sourceColumnList, String path, Map<String,String> regexList) throws SomethingWentWrong {
      List<String> missingColumns = new ArrayList<>();
      List<String> lowerCaseSourceColumns = new ArrayList<>();
      // Source headers and expression keys are normalized the same way as the db columns below:
      // Turkish letters are folded to lower-case ASCII, the text is trimmed, and CR, LF, tab and
      // spaces are removed. So " AD SOYAD\t" and "Ad Soyad" both become "adsoyad".
      sourceColumnList.stream().forEach( column -> lowerCaseSourceColumns.add(turkishCharacterToEnglishLowerCase(column).trim().toLowerCase().replaceAll("(\\r|\\n|\\t)","").replace(" ", "")));
      List<String> lowerCaseKeySet = new ArrayList<>();
      regexList.keySet().stream().forEach(key -> lowerCaseKeySet.add(turkishCharacterToEnglishLowerCase(key).trim().toLowerCase().replaceAll("(\\r|\\n|\\t)","").replace(" ", "")));
      for (String dbColumn : dbColumnList) {
         if (Boolean.FALSE.equals(lowerCaseSourceColumns.contains(turkishCharacterToEnglishLowerCase(dbColumn).trim().toLowerCase().replaceAll("(\\r|\\n|\\t)","").replace(" ", "")))){
            // A db column counts as missing when neither the source nor the regex key set has it.
            if(Boolean.FALSE.equals(lowerCaseKeySet.contains(turkishCharacterToEnglishLowerCase(dbColumn).trim().toLowerCase().replaceAll("(\\r|\\n|\\t)","").replace(" ", "")))){
               missingColumns.add(dbColumn);
            }
         }
      }
      JSONObject matchObject = new JSONObject(matchJson);
      JSONArray fileColumnList = matchObject.getJSONArray("db_column");
      if (Boolean.FALSE.equals(missingColumns.isEmpty())){
         StringBuilder errorMessage = new StringBuilder();
         errorMessage.append("Err007: Source and server parameter mismatch."+ "\n\n");
         // Cutting the two newlines just appended makes the column sentence continue on the Err007
         // line.
         errorMessage.setLength(errorMessage.length() - 2);
         errorMessage.append(" column(s) are missing in the " + path+". Please check column match values.");
         int count = 0;
         // For every entry and every missing column, the entry's value (object entries) or its
         // text (string entries) is searched for the missing name as a substring. Each hit adds a
         // numbered "n) column => key" line, so one column can be listed more than once.
         for(int i = 0; i < fileColumnList.length(); i++){
            for(String missingColumn : missingColumns){
               JSONObject j = fileColumnList.optJSONObject(i);
               // A plain string entry has no key of its own, so the entry itself is named.
               String key = Objects.nonNull(j) ? j.keys().next() : fileColumnList.get(i).toString();
               if ((Objects.nonNull(j) ? j.get(key) : key).toString().contains(missingColumn)){
                  count++;
                  errorMessage.append("\n");
                  errorMessage.append(count).append(") ");
                  errorMessage.append(missingColumn).append(" => ").append(key);
               }
         }
         }
         getLogger().info(errorMessage.toString());
         // Only paths without LDAP fail; for LDAP the missing columns are logged and the method
         // returns normally.
         if(Boolean.FALSE.equals(path.contains("LDAP"))){
            throw new SomethingWentWrong(errorMessage.toString());
         }else {
            getLogger().info("Please check column match values");
         }
      }
   }

   /**
    * The control limit is a factor, or a percentage when written with '%': "0.8" and "80%" both
    * give 0.8.
    */
   public static Float getControlLimitFactor(String controlLimit) {
      // The division is in float, so "5%" gives 0.05. Text left after removing '%' that is not a
      // number throws NumberFormatException.
      return Float.valueOf(controlLimit.replace("%", "")) / (controlLimit.contains("%") ? 100 : 1);
   }

   /**
    * If found Turkish character, convert it to a lower case English character
    */
   public static String turkishCharacterToEnglishLowerCase(String subject){
      subject = subject.toLowerCase(new Locale("tr"));
      subject = subject.replace("ğ", "g")
              .replace("ü", "u")
              .replace("ö", "o")
              .replace("ç", "c")
              .replace("ı", "i")
              .replace("ş", "s")
              .replace("Ğ", "g")
              .replace("Ü", "u")
              .replace("Ö", "o")
              .replace("Ç", "c")
              .replace("İ", "i")
              .replace("Ş", "s");
      return subject;
   }
}
