package com.evberex.OrganizationUpdater.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * This class is a collection of essential services to speed up the process.
 * It includes methods to remove White Spaces from content strings and to find a
 * matching pattern in the document content.
 */
@Service
public class StringFormatAndMatcher {

	/**
	 * This method takes HTML content and removes unnecessary white spaces from it.
	 * Line breaks become single spaces, no-break, em and en spaces are removed, and
	 * runs of white space are collapsed into a single space.
	 * 
	 * @param string the HTML content string
	 * @return modified String object
	 */
	public String removeUnnecessaryWhiteSpaces(String string) {
		// Handling White Spaces
		string = string.replace("\r\n", " ").replace("\n", " ");
		// Java's \s does not match these characters, so the collapse below would not remove them.
		// Removing rather than replacing them joins words separated only by them.
		string = string.replace("\u00A0", "") // no break space
				.replace("\u2003", "") // em space
				.replace("\u2002", ""); // en space

		// Collapse any remaining runs of white space
		Pattern pattern = Pattern.compile("\\s+");
		Matcher matcher = pattern.matcher(string);
		string = matcher.replaceAll(" ");
		return string;
	}

	/**
	 * This method acts as a generic content extractor from the file's html
	 * content. The pattern is matched at the start of the string and the last
	 * capturing group of the match is returned.
	 * 
	 * @param regex  The regex pattern which needs to be searched
	 * @param string The string object in which the matching has to be done
	 * @return the matching string object, or an empty string if there is no match
	 */
	public String regexMatcher(String regex, String string) {
		Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher m = p.matcher(string);
		// lookingAt anchors at the start but not the end, so trailing text after the match is
		// allowed.
		if (m.lookingAt()) {
			// With no capturing groups, groupCount is 0, so the whole match is returned; if the
			// last group did not take part in the match, this returns null rather than "".
			return m.group(m.groupCount());
		}
		return "";
	}
}
