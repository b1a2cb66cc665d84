/*
 * Translates English route instruction text into another language using regular-expression rules
 * read from the RouteInstructions resource bundle. findLocale turns a language name into a Locale.
 * For names other than English it loads that language's rules through loadLanguage, which keeps
 * them per Locale in the static languagesLoaded map. translate loads the language on demand, then
 * runs the text through that Locale's rules in bundle order. Each rule whose English pattern
 * matches the whole current text replaces it with the rule's target, and numbered placeholders in
 * the target are filled from the match groups.
 */
package oracle.spatial.router.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility to translate route instructions */
public class RouteTranslator
{
  /**
   * A translation rule.
   */
  private static class Translation
  {
    /**
     * Compiled once; translate requires it to match the whole input, not just part of it.
     */
    private final Pattern m_englishPattern;
    /**
     * Target text, where placeholders written as (1), (2) and so on stand for the pattern's
     * capture groups.
     */
    private final String m_translation;
    private final Locale m_language;

    protected String getEnglishPattern()
    {
      return m_englishPattern.pattern();
    }

    protected String getText()
    {
      return m_translation;
    }

    protected Locale getLanguage()
    {
      return m_language;
    }


    protected Translation(String englishPattern,
                          Locale language,
                          String translation)
    {
      m_englishPattern = Pattern.compile(englishPattern);
      m_language = language;
      m_translation = translation;
    }
    
    /**
     * Fills each placeholder (n) with capture group n, in group order. Only the first (n) for each
     * group is replaced. A group that took no part in the match gives an empty string, and
     * quoteReplacement keeps any $ or backslash in the group text literal. Example: pattern "Go
     * (.*) for (.*)" with target "(2): (1)" on "Go north for 2 km" gives "2 km: north". The
     * escaped search for (1) needs the closing parenthesis, so it leaves (10) alone.
     */
    protected String instantiate( Matcher r)
    {
      String t = m_translation;
      for (int i = 1; i <= r.groupCount(); i++)
      {
        t = t.replaceFirst("\\("+i+"\\)",
          Matcher.quoteReplacement(r.group(i) == null ? "" : r.group(i)));
      }
      return t;
    }
    
    /**
     * Returns null when the pattern does not match the entire text, which the outer translate
     * treats as the rule not applying.
     */
    protected String translate(String toTranslate)
    {
      Matcher matcher = m_englishPattern.matcher(toTranslate);
      if (!matcher.matches())
      {
        return null;
      }
      return instantiate( matcher);
    }
  }

  // languages currently translated
  public static final String[] translatedLanguages = 
  {
    "English","French","German","Italian","Portuguese","Spanish"
  };

  // language translation "shelves"
  private static HashMap languagesLoaded = new HashMap();
  
  /**
   * Appends the rule to the Vector for its Locale, creating that Vector on first use, so rules
   * keep the order in which they were read.
   */
  private static void addPattern( Translation t)
  {
    if (!languagesLoaded.containsKey(t.getLanguage()))
    {
      languagesLoaded.put(t.getLanguage(), new Vector());
    }
    ((Vector) languagesLoaded.get(t.getLanguage())).add(t);
  }

  /**
   * Returns true once the Locale's rules are in languagesLoaded. If getBundle resolves the request
   * to a different language, such as the base bundle, it returns false and loads nothing. If no
   * RouteInstructions bundle exists at all, getBundle throws MissingResourceException, which is
   * not caught here.
   */
  private static synchronized boolean loadLanguage(Locale language)
  {
    if (languagesLoaded.containsKey(language))
    {
      return true;
    }
    ResourceBundle r = ResourceBundle.getBundle(
      "RouteInstructions", language);
  
    // the base bundle or another language's bundle was returned, so this
    // language is not available
    if (!r.getLocale().getLanguage().equalsIgnoreCase(language.getLanguage()))
    {
      return false;
    }

    // Keys are read as pattern.1.source/target, pattern.2 and so on, and the first missing key
    // ends the loop. Numbering must therefore be contiguous from 1, and entries after a gap are
    // never read. A bundle without pattern.1 adds no map entry, so it is looked up again on every
    // call.
    int i = 1;
    try
    {
      for (;;)
      {
        Translation t = new Translation(
          r.getString("pattern." + i + ".source"), 
          language, r.getString("pattern." + i + ".target"));
        addPattern(t);
        i++;
      }
    }
    catch (MissingResourceException mre)
    {
      // no more patterns in the bundle
      return true;
    }

  }  

  /**
   * Maps a language name, compared case-insensitively, to a Locale, and unknown names give null.
   * English is returned without loading rules. Any other recognised name gives null when no bundle
   * for its language is available.
   */
  public static Locale findLocale(String language)
  {
    Locale loc = null;
    if (language.equalsIgnoreCase("albanian"))
    {
      loc = new Locale("sq");
    } else if (language.equalsIgnoreCase("arabic"))
    {
      loc = new Locale("ar");
    } else if (language.equalsIgnoreCase("belarusian"))
    {
      loc = new Locale("be");
    } else if (language.equalsIgnoreCase("bosnian"))
    {
      loc = new Locale("bs");
    } else if (language.equalsIgnoreCase("bulgarian"))
    {
      loc = new Locale("bg");
    } else if (language.equalsIgnoreCase("catalan"))
    {
      loc = new Locale("ca");
    } else if (language.equalsIgnoreCase("chinese"))
    {
      loc = new Locale("zh");
    } else if (language.equalsIgnoreCase("croatian"))
    {
      loc = new Locale("hr");
    } else if (language.equalsIgnoreCase("czech"))
    {
      loc = new Locale("cs");
    } else if (language.equalsIgnoreCase("danish"))
    {
      loc = new Locale("da");
    } else if (language.equalsIgnoreCase("dutch"))
    {
      loc = new Locale("nl");
    } else if (language.equalsIgnoreCase("english"))
    {
      loc = Locale.ENGLISH;
    } else if (language.equalsIgnoreCase("estonian"))
    {
      loc = new Locale("et");
    } else if (language.equalsIgnoreCase("finnish"))
    {
      loc = new Locale("fi");
    } else if (language.equalsIgnoreCase("french"))
    {
      loc = Locale.FRENCH;
    } else if (language.equalsIgnoreCase("german"))
    {
      loc = Locale.GERMAN;
    } else if (language.equalsIgnoreCase("greek"))
    {
      loc = new Locale("el");
    } else if (language.equalsIgnoreCase("hungarian"))
    {
      loc = new Locale("hu");
    } else if (language.equalsIgnoreCase("italian"))
    {
      loc = Locale.ITALIAN;
    } else if (language.equalsIgnoreCase("korean"))
    {
      loc = Locale.KOREAN;
    } else if (language.equalsIgnoreCase("latvian"))
    {
      loc = new Locale("lv");
    } else if (language.equalsIgnoreCase("lithuanian"))
    {
      loc = new Locale("lt");
    } else if (language.equalsIgnoreCase("macedonian"))
    {
      loc = new Locale("mk");
    } else if (language.equalsIgnoreCase("moldovian"))
    {
      loc = new Locale("mo");
    } else if (language.equalsIgnoreCase("norwegian"))
    {
      loc = new Locale("no");
    } else if (language.equalsIgnoreCase("polish"))
    {
      loc = new Locale("pl");
    } else if (language.equalsIgnoreCase("portuguese"))
    {
      loc = new Locale("pt");
    } else if (language.equalsIgnoreCase("romanian"))
    {
      loc = new Locale("ro");
    } else if (language.equalsIgnoreCase("russian"))
    {
      loc = new Locale("ru");
    } else if (language.equalsIgnoreCase("serbian"))
    {
      loc = new Locale("sr");
    } else if (language.equalsIgnoreCase("slovak"))
    {
      loc = new Locale("sk");
    } else if (language.equalsIgnoreCase("slovenian"))
    {
      loc = new Locale("sl");
    } else if (language.equalsIgnoreCase("spanish"))
    {
      loc = new Locale("es");
    } else if (language.equalsIgnoreCase("swedish"))
    {
      loc = new Locale("sv");
    } else if (language.equalsIgnoreCase("thai"))
    {
      loc = new Locale("th");
    } else if (language.equalsIgnoreCase("turkish"))
    {
      loc = new Locale("tr");
    } else if (language.equalsIgnoreCase("ukrainian"))
    {
      loc = new Locale("uk");
    }
    if (loc != null && !(loc.equals(Locale.ENGLISH)))
    {
      if (!loadLanguage(loc))
      {
        loc = null;
      }
    }
    return loc;
  }  

  /**
   * Checks the name, case-insensitively, against the same six languages as translatedLanguages,
   * without consulting any bundle.
   */
  public static boolean isSupportedLanguage(String language)
  {
    return language.equalsIgnoreCase("english") ||
           language.equalsIgnoreCase("french") ||
           language.equalsIgnoreCase("german") ||
           language.equalsIgnoreCase("italian") ||
           language.equalsIgnoreCase("portuguese") ||
           language.equalsIgnoreCase("spanish");
  }
  
  /**
   * Returns the shared array itself, so any change a caller makes is seen by every other caller.
   */
  public static String[] getTranslatedLanguages()
  {
    return translatedLanguages;
  }

  /**
   * Rules apply in sequence to the running text: when a rule matches, later rules see its output
   * rather than the original. With rules A then B, where only A matches the input but B matches
   * A's output, the result is B's output. With no rules for the Locale, the empty default Vector
   * returns the input unchanged.
   */
  public static String translate(String toTranslate, Locale language)
  {
    String text = toTranslate;
    String t = null;
    loadLanguage(language);
    Iterator i = 
      ((Vector) languagesLoaded.getOrDefault(language, new Vector())).iterator();
    while (i.hasNext())
    {
      t = ((Translation) i.next()).translate(text);
      if (t != null)
      {
        text = t;
      }
    }
    return text;
  }
}
