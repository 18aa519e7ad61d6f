/*
 * Adds no members, giving AlgorithmIdentifierSeq behaviour under a separate type name.
 */
package NorviNix;

class BaseExtension extends AlgorithmIdentifierSeq
{
}
