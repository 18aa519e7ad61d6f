package NorviNix;

import java.util.Iterator;

class IteratorAdapter implements StringEnumeration
  {

    private Iterator iterator;
    private Object current = null;

    IteratorAdapter(Iterator iterator)
      {
        this.iterator = iterator;
      }

    public boolean moveNext()
      {
        if (!iterator.hasNext())
          {
            return false;
          }

        current = iterator.next();
        return true;
      }

    /**
     * null before the first moveNext; after the end it still holds the last element.
     */
    public Object getCurrent()
      {
        return current;
      }

  }
