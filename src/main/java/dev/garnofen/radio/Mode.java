package dev.garnofen.radio;

/**
 * The demodulator in use. Narrower modes need less signal to be readable;
 * each mode carries its own SNR thresholds.
 */
public enum Mode {
	/**
	 * The arguments are label, bandwidth in Hz, minSnr, fullSnr and acceptance in Hz.
	 */
	LSB("LSB", 2400, 0f, 12f, 300),
	USB("USB", 2400, 0f, 12f, 300),
	CW("CW", 500, -2f, 8f, 250),
	AM("AM", 6000, 6f, 18f, 2000),
	FM("FM", 12500, 8f, 13f, 3500),
	/** FTx/JS8-style data: a narrow tone stack that survives deep in the noise. */
	DIGI("DIGI", 50, -3f, -1f, 3000),
	/** Wideband FM broadcast. */
	WFM("WFM", 180_000, 9f, 14f, 75_000);

	public final String label;
	/** Approximate bandwidth in Hz, for the spectrum display. */
	public final int bandwidth;
	/**
	 * For every mode, fullSnr is above minSnr. For example, CW runs from -2 to 8 and DIGI from -3
	 * to -1.
	 */
	public final float minSnr;
	public final float fullSnr;
	/** How wide an offset off-frequency users still hear anything */
	public final int acceptance;

	Mode(String label, int bandwidth, float minSnr, float fullSnr, int acceptance) {
		this.label = label;
		this.bandwidth = bandwidth;
		this.minSnr = minSnr;
		this.fullSnr = fullSnr;
		this.acceptance = acceptance;
	}

	public boolean isSideband() {
		return this == LSB || this == USB;
	}

	/**
	 * Can a talker on this mode put across anything at all on this receiver
	 * mode? Sideband/AM interop is authentic; everything else is strict. The
	 * one deliberate wrinkle: narrow FM still lands on a wideband broadcast
	 * receiver (scratchy, mono, but heard).
	 */
	public boolean compatibleWith(Mode rx) {
		// This must run before the WFM rejection below; otherwise the FM-talker, WFM-receiver pair
		// would be refused.
		if (this == rx || narrowOnWide(rx)) return true;
		if (this == WFM || rx == WFM) return false; // wideband is never cross-heard
		// Only AM and the sidebands cross-hear, both ways. CW, DIGI and FM hear only themselves.
		return (this == AM && rx.isSideband()) || (isSideband() && rx == AM);
	}

	/** Narrow-FM audio arriving at a wideband-FM broadcast radio. */
	public boolean narrowOnWide(Mode rx) {
		return this == FM && rx == WFM;
	}

	/** Byte budget for the free-text line; digital modes cap it. */
	public int maxLength() {
		return this == DIGI ? 18 : 120;
	}

	/** How long transmitting this text takes, in milliseconds. */
	public int airtimeMs(String text) {
		return switch (this) {
			// For example, 10 characters gives 600 + 6000 = 6600 ms. The 30 s cap is reached at 49
			// characters.
			case CW -> Math.min(30_000, 600 + text.length() * 600);
			// This is fixed whatever the text length.
			case DIGI -> 12_640; // FT8: 79 symbols at 0.16 s
			// For example, 20 characters gives 1500 + 1400 = 2900 ms.
			default -> Math.min(20_000, 1_500 + text.length() * 70);
		};
	}

	/** S9 level in dBm: -73 below 30 MHz, -93 above. */
	public static float s9(long hz) {
		return hz < 30_000_000L ? -73f : -93f;
	}
}
