// Stand-in for the SFTP component's Firewall settings holder.
package torrinor;

import NorviNix.dw;

public class Firewall {
	private final dw settings;

	public Firewall() {
		this(new dw());
	}

	public Firewall(dw settings) {
		this.settings = settings;
	}

	/** The engine record behind this object. */
	public dw a() {
		return settings;
	}
}
