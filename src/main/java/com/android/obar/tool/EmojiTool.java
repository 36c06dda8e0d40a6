/*
 * Holds a fixed table from colon-delimited short codes to Unicode emoji strings and converts text
 * in either direction by substituting every entry in turn. The static initializer fills EmojiMap
 * first and then derives EmojiList from it, a positional view of the same entries, so an index can
 * be turned into a code and its character. Both are built once at class load. Later changes to the
 * public EmojiMap do not reach EmojiList.
 */
package com.android.obar.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmojiTool {

    /**
     * Keys carry both colons. Each value is either a surrogate pair or a single char.
     */
    public static Map<String, String> EmojiMap = new HashMap<String, String>();

    /**
     * Positions follow HashMap iteration order, not the order of the put calls above. The order is
     * stable while the map is unchanged.
     */
    public static ArrayList<Map<String, String>> EmojiList;

    static {
        EmojiMap.put(":cold_sweat:", "\uD83D\uDE30");
        EmojiMap.put(":unamused:", "\uD83D\uDE12");
        EmojiMap.put(":stuck_out_tongue_winking_eye:", "\uD83D\uDE1C");
        EmojiMap.put(":angry:", "\uD83D\uDE20");
        EmojiMap.put(":weary:", "\uD83D\uDE29");
        EmojiMap.put(":heart_eyes:", "\uD83D\uDE0D");
        EmojiMap.put(":triumph:", "\uD83D\uDE24");
        EmojiMap.put(":stuck_out_tongue_closed_eyes:", "\uD83D\uDE1D");
        EmojiMap.put(":yum:", "\uD83D\uDE0B");
        EmojiMap.put(":kissing_heart:", "\uD83D\uDE18");
        EmojiMap.put(":kissing_closed_eyes:", "\uD83D\uDE1A");
        EmojiMap.put(":mask:", "\uD83D\uDE37");
        EmojiMap.put(":flushed:", "\uD83D\uDE33");
        EmojiMap.put(":smiley:", "\uD83D\uDE03");
        EmojiMap.put(":satisfied:", "\uD83D\uDE06");
        EmojiMap.put(":grin:", "\uD83D\uDE01");
        EmojiMap.put(":joy:", "\uD83D\uDE02");
        EmojiMap.put(":smile:", "\uD83D\uDE04");

        EmojiMap.put(":cry:", "\uD83D\uDE22");
        EmojiMap.put(":sob:", "\uD83D\uDE2D");
        EmojiMap.put(":fearful:", "\uD83D\uDE28");
        EmojiMap.put(":persevere:", "\uD83D\uDE23");
        EmojiMap.put(":rage:", "\uD83D\uDE21");
        EmojiMap.put(":relieved:", "\uD83D\uDE0C");
        EmojiMap.put(":confounded:", "\uD83D\uDE16");
        EmojiMap.put(":pensive:", "\uD83D\uDE14");
        EmojiMap.put(":scream:", "\uD83D\uDE31");
        EmojiMap.put(":sleepy:", "\uD83D\uDE2A");
        EmojiMap.put(":smirk:", "\uD83D\uDE0F");
        EmojiMap.put(":sweat:", "\uD83D\uDE13");
        EmojiMap.put(":disappointed_relieved:", "\uD83D\uDE25");
        EmojiMap.put(":tired_face:", "\uD83D\uDE2B");
        EmojiMap.put(":wink:", "\uD83D\uDE09");

        EmojiMap.put(":smiley_cat:", "\uD83D\uDE3A");
        EmojiMap.put(":joy_cat:", "\uD83D\uDE39");
        EmojiMap.put(":kissing_cat:", "\uD83D\uDE3D");
        EmojiMap.put(":heart_eyes_cat:", "\uD83D\uDE3B");
        EmojiMap.put(":crying_cat_face:", "\uD83D\uDE3F");
        EmojiMap.put(":smirk_cat:", "\uD83D\uDE3C");
        EmojiMap.put(":scream_cat:", "\uD83D\uDE40");

        EmojiMap.put(":snowman:", "\u26C4");
        EmojiMap.put(":closed_umbrella:", "\uD83C\uDF02");
        EmojiMap.put(":crescent_moon:", "\uD83C\uDF19");
        EmojiMap.put(":star2:", "\uD83C\uDF1F");
        EmojiMap.put(":eyes:", "\uD83D\uDC40");

        EmojiMap.put(":ghost:", "\uD83D\uDC7B");
        EmojiMap.put(":angel:", "\uD83D\uDC7C");
        EmojiMap.put(":imp:", "\uD83D\uDC7F");
        EmojiMap.put(":skull:", "\uD83D\uDC80");


        EmojiMap.put(":monkey:", "\uD83D\uDC12");
        EmojiMap.put(":octopus:", "\uD83D\uDC19");
        EmojiMap.put(":shell:", "\uD83D\uDC1A");
        EmojiMap.put(":mouse:", "\uD83D\uDC2D");
        EmojiMap.put(":tiger:", "\uD83D\uDC2F");
        EmojiMap.put(":cat:", "\uD83D\uDC31");
        EmojiMap.put(":dog:", "\uD83D\uDC36");
        EmojiMap.put(":pig:", "\uD83D\uDC37");
        EmojiMap.put(":bear:", "\uD83D\uDC3B");
        EmojiMap.put(":rabbit:", "\uD83D\uDC30");

        EmojiMap.put(":pray:", "\uD83D\uDE4F");
        EmojiMap.put(":fire:", "\uD83D\uDD25");
        EmojiMap.put(":gift:", "\uD83C\uDF81");
        EmojiMap.put(":christmas_tree:", "\uD83C\uDF84");
        EmojiMap.put(":santa:", "\uD83C\uDF85");
        EmojiMap.put(":balloon:", "\uD83C\uDF88");
        EmojiMap.put(":tada:", "\uD83C\uDF89");
        EmojiMap.put(":jack_o_lantern:", "\uD83C\uDF83");
        EmojiMap.put(":musical_note:", "\uD83C\uDFB5");
        EmojiMap.put(":kiss:", "\uD83D\uDC8B");
        EmojiMap.put(":couplekiss:", "\uD83D\uDC8F");
        EmojiMap.put(":bouquet:", "\uD83D\uDC90");
        EmojiMap.put(":cocktail:", "\uD83C\uDF78");
        EmojiMap.put(":beer:", "\uD83C\uDF7A");
        EmojiMap.put(":heartbeat:", "\uD83D\uDC93");
        EmojiMap.put(":broken_heart:", "\uD83D\uDC94");
        EmojiMap.put(":sparkling_heart:", "\uD83D\uDC96");
        EmojiMap.put(":heartpulse:", "\uD83D\uDC97");
        EmojiMap.put(":cupid:", "\uD83D\uDC98");
        EmojiMap.put(":gift_heart:", "\uD83D\uDC9D");

        EmojiMap.put(":poop:", "\uD83D\uDCA9");
        EmojiMap.put(":muscle:", "\uD83D\uDCAA");
        EmojiMap.put(":sparkles:", "\u2728");
        EmojiMap.put(":bell:", "\uD83D\uDD14");
        EmojiMap.put(":raised_hand:", "\u270B");
        EmojiMap.put(":punch:", "\uD83D\uDC4A");
        EmojiMap.put(":thumbsup:", "\uD83D\uDC4D");
        EmojiMap.put(":clap:", "\uD83D\uDC4F");
        EmojiMap.put(":ok_hand:", "\uD83D\uDC4C");
        EmojiMap.put(":-1:", "\uD83D\uDC4E");


        // one single-entry map per emoji, so entries can be looked up by position
        EmojiList = new ArrayList<Map<String, String>>();
        // The raw Iterator and Map.Entry need the casts below. Every key and value put above is a
        // String, so the casts cannot fail.
        Iterator it = EmojiMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Map<String, String> item = new HashMap<String, String>();
            item.put((String )entry.getKey(), (String)entry.getValue());
            EmojiList.add(item);
        }
    }
    /**
     * Reads the one key first and uses it to fetch the value from the same one-entry map. A
     * position outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public static String getValueFromPosition(int position) {
        String key = getKeyFromPosition( position);
        return EmojiList.get(position).get(key);
    }

    public static String getKeyFromPosition(int position) {
        // Each item holds exactly one entry, so the first key is the only key.
        return EmojiList.get(position).keySet().iterator().next();
    }

    /**
     * Turns short codes into emoji characters. replaceAll treats each key as a regular expression.
     * The keys hold only letters, digits, underscores, hyphens and colons, which all match
     * literally, and the values hold no $ or backslash, so both act as plain text. Because a code
     * must end in a colon, :smile: cannot match inside :smiley:. Likewise :cat: cannot match
     * inside :smiley_cat:, since an underscore precedes cat. Null content throws
     * NullPointerException.
     */
    public static String ios2Android(String content) {
        Iterator iterator = EmojiMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            content = content.replaceAll((String)entry.getKey(), (String)entry.getValue());
        }
        return content;
    }

    /**
     * The reverse substitution, with each emoji string as the pattern and its code as the
     * replacement. The emoji chars have no regex meaning, so they match literally. Short codes
     * already in the text stay as they are.
     */
    public static String android2Ios(String content) {
        Iterator iterator = EmojiMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            content = content.replaceAll((String)entry.getValue(), (String)entry.getKey());
        }
        return content;
    }

}
