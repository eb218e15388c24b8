/*
 * Runs AddressTokenizer over Excel-style address text and compares the resulting "type:text"
 * lists. The quotes, the leading '=' and the '$' signs never reach the token text. ':' becomes a
 * RangeSeparator and ',' an AddressSeparator, both with empty text.
 */
package com.gallarel.Excel.Address;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class AddressTokenizerTest {

    /**
     * Drains the tokenizer in hasNext/next order; a token with empty text shows as nothing after
     * the colon.
     */
    private static List<String> tokens(String text) {
        List<String> list = new ArrayList<String>();
        AddressTokenizer tokenizer = new AddressTokenizer(text);
        while (tokenizer.hasNext()) {
            AddressTokenizer.AdressToken token = tokenizer.next();
            list.add(token.getTokenType() + ":" + token.getText());
        }
        return list;
    }

    @Test
    public void quotedSheetAndAbsoluteRange() {
        assertEquals(List.of("WorkSheetName:My Sheet", "Address:A1", "RangeSeparator:", "Address:B2"),
                tokens("='My Sheet'!$A$1:$B$2"));
    }

    @Test
    public void plainSheetAndUnionOfAddresses() {
        assertEquals(List.of("WorkSheetName:Sheet1", "Address:A1", "AddressSeparator:", "Address:C3"),
                tokens("Sheet1!A1, $C3"));
        assertEquals(List.of("Address:AB12"), tokens("AB12"));
    }
}
