// Stand-in for the SFTP component's internal firewall/proxy settings record (NorviNix.dw).
package NorviNix;

public class dw {
	public String host = "";
	public int port = 0;
	public String user = "";
	public String password = "";
}
