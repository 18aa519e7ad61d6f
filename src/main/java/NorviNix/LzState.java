/*
 * Holds a HashTable window and a sixteen-entry int array of hashes.
 */
package NorviNix;

class LzState
{
  public HashTable window = new HashTable();
  public int[] hashes = new int[16];

}
