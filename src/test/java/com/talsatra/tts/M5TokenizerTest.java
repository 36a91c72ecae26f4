package com.talsatra.tts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

final class M5TokenizerTest {
    @Test
    void keepsAddedTokensWholeAndMergesByRank() {
        JSONObject json = new JSONObject("{\"model\": {\"vocab\": {\"a\": 0, \"b\": 1, \"c\": 2, \"ab\": 3,"
                + " \"bc\": 4, \"abc\": 5}, \"merges\": [\"b c\", \"a b\", \"ab c\"]},"
                + " \"added_tokens\": [{\"id\": 6, \"content\": \"<|x|>\"}]}");
        // "b c" ranks first, so "abc" becomes a + bc, and "ab c" never applies.
        assertArrayEquals(new int[]{0, 4, 6, 3}, new M5Tokenizer(json).encode("abc<|x|>ab"));
    }
}
