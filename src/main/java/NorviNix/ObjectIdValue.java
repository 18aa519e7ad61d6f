package NorviNix;

/**
 * ASN.1 OBJECT IDENTIFIER (tag 0x06) held as a dotted string such as "1.2.840".
 */
class ObjectIdValue extends BaseCodec
  {

    String value;

    public ObjectIdValue()
      {
        tag = 0x06;
      }

    public void writeTo(Asn1Codec output)
      throws CryptoException2
      {
        output.writeOidTagged(value, tag);
      }

    protected void decodeValue()
      {
        value = toDottedString(readSubidentifiers());
      }


    private int[] readSubidentifiers()
      throws CryptoException2
      {
        // Slot 0 is kept free for splitting the first subidentifier, so at most 254 subidentifiers
        // fit.
        int[] buffer = new int[255];
        int count = 1;
        int i = 0;
        int o;

        if (length == 0)
          throw new CryptoException2(446, "Error decoding.");

        // Base-128 groups with the high bit set on all but the last: 0x2A 0x86 0x48 yields 42 and
        // 840.
        for (int r = length; r > 0; )
          {
            int v = 0;
            do
              {
                if (r == 0)
                  throw new CryptoException2(446, "Error decoding.");
                byte b = data[i++];
                // Any of the top seven bits set would be lost by the next 7-bit shift.
                if ((v & 0xfe000000) != 0)
                  {
                    throw new CryptoException2(446, "Error decoding: subidentifier too loong.");
                  }

                v = v << 7;
                v = v + (b & 0x7f);
                r--;

                if ((b & 0x80) == 0)
                  break;
              }
            while (true);

            if (count == 255)
              {
                throw new CryptoException2(446, "Error decoding: MaxObjID value (255) has been reached.");
              }

            buffer[count++] = v;
          }

        int[] values = new int[count];
        System.arraycopy(buffer, 0, values, 0, count);
        // The first encoded value packs two arcs as 40*a+b, so 42 becomes 1 and 2.
        o = values[1];
        values[0] = o < 80 ? o / 40 : 2;
        values[1] = o - values[0] * 40;

        return values;
      }

    private static String toDottedString(int[] value)
      {
        StringBuffer sb = new StringBuffer();

        int length = value.length;
        for (int i = 0; i < length; i++)
          {
            // Values may use bit 31, so they print as unsigned: -1 prints as 4294967295.
            long id = (long)value[i] & 0xffffffffl;
            sb.append(id);

            if (i < length - 1)
              {
                sb.append('.');
              }
          }

        return sb.toString();
      }

  }
