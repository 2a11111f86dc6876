package de.dorroza.gmon2;

/**
 * Second interface of the remote service: the readings and the jobs it runs for its clients.
 */
interface ISecondary {
    void wlan_sync();
    void kml_export();
    void daily_export();
    void clf_import(String clfpath);
    void start_gsm_rxl_logging();
    void stop_gsm_rxl_logging();
    boolean gsm_rxl_logging();
    void settings_update();
    boolean stop_kml_progress();
    boolean stop_clfimport_progress();
    boolean NewNeighbourOverlay();
    boolean isECNO();
    void NewNeighbourOverlayDone();
    void kml_progress_done();
    void clfimport_progress_done();
    boolean stop_wlan_export_progress();
    void wlan_export_progress_done();
    int getPHONETYPE();
    int getPid();
    int getGSM_RXL();
    int getGSM_QUAL();
    int getRSRP();
    int getRSRQ();
    int getECIO();
    String getPSC();
    int getMAX_AP();
    int getMAX_WLAN_RXL();
    int getWLAN_OPEN();
    String getNETWORK_TYPE();
    long getMAX_WLAN_SCAN_TIME();
    long getWLAN_SCAN_TIME();
    long getLOG_TIME();
    int getCLF_ERRORS();
    int getCLF_LINES();
    String getClfErrorLines();
    String getRNC();
    String getCID();
    String getLCID();
    List<String> getMe();
    String[] getNeighbours();
    String getLAC();
    String getOperator();
    String getNET();
    String getGPS_LAT();
    String getGPS_LON();
    String getGPS_ACC();
    String getSpeed();
    int getHeight();
    String getWLAN_Head();
    String getWLAN_Channel();
    String getWLAN_Level();
    String getWLAN_Crypt();
    String getWLAN_Status();
    String getWLAN_MAC();
    String getWLAN_LAT();
    String getWLAN_LON();
    String getIMEI();
    String getIMSI();
    String getSIMID();
    String getNeighCellCID();
    String getNeighCellNo();
    String getNeighCellCount();
    String getNeighCellLAC();
    String getNeighCellRXL();
    String getCLFDescription();
    String getCellDistance();
    String getCellBearing();
    String getCellLat();
    String getCellLon();
    String getCellHistory();
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
            String aString);
}
