/*
 * Declares an ObjectIdValue subtype that adds no members of its own.
 */
package NorviNix;

class ExtendedHandle extends ObjectIdValue
{
}
