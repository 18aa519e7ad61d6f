package NorviNix;

/**
 * Adds no members to AlgorithmIdentifierSeq; all behaviour is inherited.
 */
class SubclassAdapterB extends AlgorithmIdentifierSeq
  {
  }
