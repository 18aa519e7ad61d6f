/*
 * Declares the callbacks a listener must implement beyond SftpListenerBase, and since each is
 * abstract, an implementer supplies a body for every one. Most report an item with a source or
 * file name and a numeric type or count, with further details passed as strings. The status
 * callbacks pair an int code with a description.
 */
package NorviNix;

/**
 *  Callback interface for component events.
 */
public interface SftpEventListener2  extends SftpListenerBase {


  /**
   *  @param code The result code.
   *  @param description The description of the result code.
   */
  public abstract void onStatus(    int code, String description);




  public abstract void onItem(
    String itemName,
    int itemType,
    String itemSize
    );

  /**
   * Takes the same fileName and fileCount lead as the other onItem variants, and itemType is an
   * int here but a String in onItemDetailed.
   */
  public abstract void onItemSized(
    String fileName,
    int fileCount,
    String itemName,
    int itemType
    );

  public abstract void onItemNamed(
    String fileName,
    int fileCount,
    String itemName,
    String itemSize
    );

  public abstract void onItemDetailed(
    String fileName,
    int fileCount,
    String itemName,
    String itemSize,
    String itemType
    );

  /**
   * isDirectory arrives as a String here, whereas onAttributes passes it as a boolean.
   */
  public abstract void onItemFull(
    String fileName,
    int fileCount,
    String itemName,
    String itemSize,
    String itemCount,
    String isDirectory
    );

  /**
   * ownerName is an array, so one call can carry several values.
   */
  public abstract void onItemList(
    String fileName,
    int fileCount,
    String itemName,
    String accessTime,
    String modifiedTime,
    String[] ownerName            
    );

    /**
     * fileParam4 and fileParam5 are arrays, so an implementation can write into their elements and
     * a caller holding the same arrays sees the change.
     */
    public abstract void onFileData(
      String source,
      int type,
      String itemName,
      String itemSize,
      String itemCount,
      long fileParam2,
      int itemType,
      byte[] fileParam4,
      boolean[] fileParam5);

  public abstract void onAttributes(
      String source,
      String itemName,
      String itemSize,
      boolean isDirectory,
      long itemAttrs,
      String itemType,
      boolean isSymlink);

  public abstract void onKeyData(
      String source,
      byte[] key
      );


  /**
   * Same int-and-text shape as onStatus.
   */
  public abstract void onCode(
    int status,
    String description
    );

  public abstract void onAliasInfo(
      String source,
      int type,
      String itemName,
      String itemSize
      );

  public abstract void onAliasDetail(
      String source,
      int type,
      String itemName,
      String itemSize,
      String itemCount);


  public abstract void onAliasFull(   
      String source,
      int type,
      String itemName,
      String itemSize,
      String itemCount,
      String itemCount2) ;


  public abstract void onBinary(String  digest, byte[] memo);




    public abstract void onUpdate(  
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount
    );
    
    /**
     * Takes the five parameters of onUpdate plus itemCount2, as onRemoveFull does for onRemove.
     */
    public abstract void onUpdateFull(
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount, 
      String itemCount2
    );
    
    public abstract void onRemove(
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount
    );
    
    public abstract void onRemoveFull(
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount, 
      String itemCount2
    );
    
    public abstract void onRename(   
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount
    );
    
    public abstract void onCopy(   
      String source, 
      int type, 
      String itemName, 
      String itemSize, 
      String itemCount
    );
}
