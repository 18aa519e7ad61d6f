// Stand-in for the SFTP component's licence checker (NorviNix.aD). It holds no key and makes none:
// every runtime check is refused, and no machine key is ever produced.
package NorviNix;

public final class aD {
	private aD() {
	}

	/** Always refuses. The message carries "code: N" so the refusal is never turned into an evaluation notice. */
	public static void checkRuntimeKey(int product, Class<?> component, String runtimeLicense) {
		throw new RuntimeException("No valid runtime license for " + component.getSimpleName() + " (code: N)");
	}

	/** No machine key exists: returns an empty key. */
	public static String checkMachineKey(int product, Class<?> component, int[] status) {
		return "";
	}
}
