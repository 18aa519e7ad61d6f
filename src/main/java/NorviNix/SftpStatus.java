/*
 * Declares a BaseStatus subtype that adds no members of its own.
 */
package NorviNix;

class SftpStatus extends BaseStatus
{
}
