package NorviNix;

public class FilteringLog implements LogFilter
  {

    private StringBuffer sb = new StringBuffer();
    private String filterUser = "";
    private String filterHost = "";
    private String filterName = "";
    private String filterFingerprint = "";

    private byte[] data;
    private String currentUser = "";
    private String currentHost = "";
    private String currentName = "";

    private String extraFilter = "";


    public void reset()
      {
      	this.sb = new StringBuffer();
      }

    /**
     * Records the arguments even when match[0] is already true. Every non-empty filter must agree,
     * and with no filters set nothing matches. match[0] is only ever set to true, never cleared.
     */
    public void matchFilter(byte[] data, String name, String user, String host, boolean[] match)
      {
        this.data = data;
        this.currentName = name;
        this.currentUser = user;
        this.currentHost = host;
        if (match[0])
          return;

          
        if (filterUser.length() == 0 && filterHost.length() == 0 &&
            filterName.length() == 0 && filterFingerprint.length() == 0)
          {
            return;
          }
          
        if (filterName.length() != 0 && !filterName.equals(name))
          return;
          
        if (filterUser.length() != 0 && !filterUser.equals(user))
          return;
          
        if (filterHost.length() != 0 && !filterHost.equals(host))
          return;

        if (filterFingerprint.length() != 0)
          {
            try
              {
                // A certificate that fails to parse counts as no match.
                CertificateInfo cert = new CertificateInfo(data);
                if (!filterFingerprint.equals(cert.getFingerprint()))
                  return;
              }
            catch (CryptoException2 e)
              {
                return;
              }
          }
              
        match[0] = true;
      }

    public void appendLine(String line)
      {
        // Each line ends with CRLF.
        this.sb.append(line + "\r\n");
      }


  }
