package ca.norvatro.gsfmobile.transfer.Windows;

/**
 * Status de chaque fichier reçu
 */
public class FileReceived {
    /**
     * Immutable. IsValid is a boxed Boolean: a null value throws when FileReceivedAdapter unboxes
     * it.
     */
    public final String FileName;
    public final Boolean IsValid;

    /**
     * Constructeur
     * @param fileName le nom du fichier
     * @param isValid vrai, le fichier est valide
     */
    public FileReceived(String fileName, Boolean isValid){
        FileName = fileName;
        IsValid = isValid;
    }
}
