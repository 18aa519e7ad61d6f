/*
 * Holds a name and an owner, both empty by default, and an attributes reference that starts null.
 */
package NorviNix;

class PathInfo {
	String name;
	String owner;
	EncryptedKeyBag attributes;

	PathInfo() {
		this.name = "";
		this.owner = "";
		this.attributes = null;
	}
}
