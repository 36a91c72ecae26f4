/*
 * Turns text into token ids. The constructor loads vocabulary ids, merge ranks and added tokens
 * from a parsed tokenizer JSON and builds a byte-to-character table. Encode cuts added tokens out
 * verbatim and emits their ids directly. The text between them goes to split, which breaks it into
 * regex pieces, spells each piece's UTF-8 bytes in the byte alphabet, merges pairs by rank, and
 * looks up each result in the vocabulary.
 */
package com.talsatra.tts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Byte-level BPE over a Hugging Face tokenizer.json; added tokens are matched verbatim and kept whole.
 */
final class M5Tokenizer {
    /**
     * A leading space stays with the word after it, and whitespace before a non-space is left for
     * that word: "Hi  there" gives "Hi", " ", " there".
     */
    private static final Pattern PIECES =
            Pattern.compile("'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+");

    private final Map<String, Integer> vocab = new HashMap<>();
    /**
     * Keys are "left right" with one space; the rank is the position in the merges list, and lower
     * merges first.
     */
    private final Map<String, Integer> ranks = new HashMap<>();
    private final Map<String, Integer> added = new HashMap<>();
    /**
     * Null when the JSON has no added tokens, which makes encode skip the search.
     */
    private final Pattern addedPattern;
    /**
     * Indexed by unsigned byte value, so any UTF-8 byte sequence can be spelled in vocabulary
     * characters.
     */
    private final char[] byteChars = new char[256];

    M5Tokenizer(JSONObject json) {
        JSONObject model = json.getJSONObject("model");
        JSONObject pieces = model.getJSONObject("vocab");
        for (String piece : pieces.keySet()) vocab.put(piece, pieces.getInt(piece));
        JSONArray merges = model.getJSONArray("merges");
        for (int i = 0; i < merges.length(); i++) ranks.put(merges.getString(i), i);
        JSONArray tokens = json.optJSONArray("added_tokens");
        // The loop condition also covers an absent array; a repeated content keeps the later id.
        for (int i = 0; tokens != null && i < tokens.length(); i++)
            added.put(tokens.getJSONObject(i).getString("content"), tokens.getJSONObject(i).getInt("id"));
        // Longest first, so a token that starts another is not matched in its place.
        addedPattern = added.isEmpty() ? null : Pattern.compile(added.keySet().stream()
                .sorted((a, b) -> b.length() - a.length()).map(Pattern::quote).collect(Collectors.joining("|")));
        // GPT-2's byte alphabet: printable Latin-1 bytes stand for themselves, the rest from 256 up.
        int next = 256;
        // The 68 bytes outside the ranges take 256..323 in byte order, so the space byte 0x20
        // becomes char 288.
        for (int b = 0; b < 256; b++)
            byteChars[b] = (char) ((b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || b >= 0xAE ? b : next++);
    }

    int[] encode(String text) {
        List<Integer> ids = new ArrayList<>();
        int start = 0;
        if (addedPattern != null) {
            Matcher matcher = addedPattern.matcher(text);
            while (matcher.find()) {
                // Text before the token is split normally; an empty gap yields no pieces.
                split(text.substring(start, matcher.start()), ids);
                ids.add(added.get(matcher.group()));
                start = matcher.end();
            }
        }
        // Without added tokens start stays 0 and the whole text is split; empty text gives an
        // empty array.
        split(text.substring(start), ids);
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    private void split(String text, List<Integer> ids) {
        Matcher matcher = PIECES.matcher(text);
        while (matcher.find()) {
            List<String> symbols = new ArrayList<>();
            // The mask turns Java's signed byte into an index from 0 to 255.
            for (byte b : matcher.group().getBytes(StandardCharsets.UTF_8))
                symbols.add(String.valueOf(byteChars[b & 0xff]));
            // The adjacent pair with the lowest merge rank is merged first, until no pair has a rank.
            while (true) {
                int best = -1;
                int bestRank = Integer.MAX_VALUE;
                for (int i = 0; i + 1 < symbols.size(); i++) {
                    Integer rank = ranks.get(symbols.get(i) + " " + symbols.get(i + 1));
                    // Strict less-than keeps the leftmost pair when the same pair occurs twice.
                    if (rank != null && rank < bestRank) {
                        best = i;
                        bestRank = rank;
                    }
                }
                if (best < 0) break;
                // Remove runs before set, so the right symbol is joined onto the left and the list
                // shrinks by one each pass, which ends the loop; in the test "abc" becomes a + bc,
                // and "a bc" has no rank.
                symbols.set(best, symbols.get(best) + symbols.remove(best + 1));
            }
            for (String symbol : symbols) {
                Integer id = vocab.get(symbol);
                // A merged symbol the vocabulary lacks stops the encode rather than being dropped.
                if (id == null) throw new IllegalArgumentException("Unknown token: " + symbol);
                ids.add(id);
            }
        }
    }
}
