package ca.norvatro.gsfmobile.skyView;

/**
 * Represents a satellite with basic information such as its ID, elevation, azimuth, and signal usage status.
 * */
public class SatelliteInfo {
    /**
     * The id must not be null, since PolarView calls startsWith on it while drawing.
     */
    private final String _Id;
    private int _Elevation;
    private int _Azimuth;
    /**
     * This is boxed, so isUsed unboxes it and throws if it was set to null. toString prints it as
     * null.
     */
    private Boolean _InUse;

    /**
     * Constructs a SatelliteInfo instance with the provided details.
     *
     * @param id         The satellite's unique identifier.
     * @param elevation  The elevation angle of the satellite.
     * @param azimuth    The azimuth angle of the satellite.
     * @param inUse      Whether the satellite's signal is used in a calculation or not.
     **/
    public SatelliteInfo(String id, int elevation, int azimuth, Boolean inUse) {
        _Id = id;
        _Elevation = elevation;
        _Azimuth = azimuth;
        _InUse = inUse;
    }


    // Setters
    public void setElevation(int elevation) {this._Elevation = elevation;}
    public void setAzimuth(int azimuth) {this._Azimuth = azimuth;}
    public void setInUse(Boolean inUse) {this._InUse = inUse;}

    // Getters
    public String getId() {return this._Id;}
    public int getElevation() {return this._Elevation;}
    public int getAzimuth() { return this._Azimuth;}
    public boolean isUsed() { return this._InUse;}


    @Override
    public String toString() {
        return String.format("%s -> El:%d  Az:%d  is used: %s", this._Id, this._Elevation, this._Azimuth, this._InUse);
    }
}
