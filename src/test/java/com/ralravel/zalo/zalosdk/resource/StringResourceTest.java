/*
 * Tests StringResource's static lookups by filling its shared mapStringResource and bankSupport
 * directly and clearing both after each test, so no state leaks between tests. Bank lookups take
 * the first match in list order, and only flag 1 means full web pay. Values loaded into the map
 * override built-in defaults, and unknown keys give null. Channel codes come from a loaded decimal
 * string or a built-in code.
 */
package com.ralravel.zalo.zalosdk.resource;

import com.ralravel.zalo.zalosdk.model.BankInfo;

import org.junit.After;
import org.junit.Test;

import static com.ralravel.zalo.zalosdk.resource.StringResource.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StringResourceTest {

    /**
     * Builds a BankInfo with only the two fields the lookups read.
     */
    private static BankInfo bank(String code, int isPayWeb) {
        BankInfo info = new BankInfo();
        info.bankCode = code;
        info.isPayWeb = isPayWeb;
        return info;
    }

    @After
    public void tearDown() {
        // Both collections are static, so they must be emptied after each test.
        mapStringResource.clear();
        bankSupport.clear();
    }

    @Test
    public void banksAreFoundInListOrderAndPayFullWebOnlyForFlagOne() {
        BankInfo first = bank("VCB", 1);
        bankSupport.add(first);
        bankSupport.add(bank("VCB", 0));
        bankSupport.add(bank("ACB", 2));
        // With two "VCB" entries, the first added is returned; a null code finds nothing.
        assertSame(first, getBankInfoFromBankCode("VCB"));
        assertNull(getBankInfoFromBankCode(null));
        // isPayWeb 1 gives true, 2 gives false, and an unknown code gives false.
        assertTrue(isPayFullWeb("VCB"));
        assertFalse(isPayFullWeb("ACB"));
        assertFalse(isPayFullWeb("XYZ"));

        // A bank with a null code at the head of the list makes isPayFullWeb("VCB") throw
        // NullPointerException, as the test expects.
        bankSupport.add(0, bank(null, 1));
        try {
            isPayFullWeb("VCB");
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void loadedValuesOverrideDefaultsAndUnknownKeysGiveNothing() {
        // Built-in defaults answer until the map holds the key; "ZaloATMGateway" has no default.
        assertEquals("Mạng không ổn định, vui lòng thử lại sau", getString("zalosdk_no_internet"));
        assertEquals("4096;4096", getInputType("ZIN"));
        assertNull(getURL("ZaloATMGateway"));
        mapStringResource.put("zalosdk_no_internet", "");
        mapStringResource.put("ZIN", "1;1");
        mapStringResource.put("ZaloATMGateway", "http://pay.example/atm");
        // A loaded empty string still overrides the default.
        assertEquals("", getString("zalosdk_no_internet"));
        assertEquals("1;1", getInputType("ZIN"));
        assertEquals("http://pay.example/atm", getURL("ZaloATMGateway"));
        assertNull(getString("other"));
        assertNull(getInputType("other"));
        assertNull(getURL("other"));
    }

    @Test
    public void channelsUseLoadedDecimalOrBuiltInCode() {
        // getChannel gives an int code: ATM maps to atmChannel and MOBI_CARD to telcoChannel,
        // CREDIT_CARD has no name, and PAYPAL gives 0.
        assertEquals("atmChannel", convertCodeToStringChannel(getChannel("ATM")));
        assertEquals("telcoChannel", convertCodeToStringChannel(getChannel("MOBI_CARD")));
        assertNull(convertCodeToStringChannel(getChannel("CREDIT_CARD")));
        assertEquals(0, getChannel("PAYPAL"));
        // A loaded value is parsed as decimal: "101" names zingwalletChannel, while "atm" throws
        // NumberFormatException instead of falling back.
        mapStringResource.put("SMS", "101");
        assertEquals("zingwalletChannel", convertCodeToStringChannel(getChannel("SMS")));
        mapStringResource.put("ATM", "atm");
        try {
            getChannel("ATM");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
