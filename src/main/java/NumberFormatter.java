final class NumberFormatter {
    static final String formatCoins(int check, int quantity) {
		int controlFlag = client.controlFlag;
		try {
			if (check < 52) {
				return null;
			}
			formatCount++;
			String text = String.valueOf(quantity);
			// A set control flag forces one pass before the bound check
			boolean first = controlFlag != 0;
			// A comma is inserted every three digits from the right.
			for (int commaIndex = text.length() - 3; commaIndex > 0 || first; commaIndex -= 3) {
				first = false;
				text = text.substring(0, commaIndex) + ","
						+ text.substring(commaIndex);
			}
			// More than 8 characters, including commas, means at least a million. For example,
			// "12,345,678" shows as "12 million".
			if (text.length() > 8) {
				return "@gre@" + text.substring(0, text.length() - 8)
						+ " million @whi@(" + text + ")";
			}
			// More than 4 characters means at least a thousand. For example, "45,000" shows as
			// "45K".
			if (text.length() > 4) {
				text = "@cya@"
						+ text.substring(0, 							text.length() - 4)
						+ "K @whi@(" + text + ")";
				if (controlFlag == 0) {
					return text;
				}
				return "@gre@" + text.substring(0, text.length() - 8)
						+ " million @whi@(" + text + ")";
			}
			return text;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "v.A(" + check + ','
					+ quantity + ')');
		}
	}

	static int formatCount;
	static String[] depositPrompt = { "Please enter the number of items to deposit",
			"and press enter" };
        static String[] messages;

}
