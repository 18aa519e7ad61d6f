package NorviNix;

/**
 * Adds no members to DerSequence; all behaviour is inherited.
 */
class SubclassAdapterA extends DerSequence
  {
  }
