package org.bukkit;

/**
 * Stand-in for the Bukkit API's chat colours: the colours the plug-in uses, printed as their
 * section-sign codes.
 */
public enum ChatColor {
    RED('c'), YELLOW('e');

    private static final char SECTION_SIGN = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Turns each altColorChar that comes before a colour or format code into the section sign.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder text = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) == altColorChar && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                // The code letter keeps its case here; Bukkit also lowercases it.
                text.setCharAt(i, SECTION_SIGN);
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return SECTION_SIGN + String.valueOf(code);
    }
}
