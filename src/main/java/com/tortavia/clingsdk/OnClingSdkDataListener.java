package com.tortavia.clingsdk;

/**
 * Each server request reports back through a pair of callbacks: a no-argument success method, and
 * a failed method that takes a reason string. None of the success callbacks pass data, so the
 * listener learns only the outcome. Pairs covered: sport data, day totals, health index list,
 * health index detail, and the health level change.
 */
public interface OnClingSdkDataListener {
	
	/**
     * @return void
     * @Title: onClingSportDataDownloadedSuccessfully
     * @Description: Cling SDK request to download sport data from server was successful
     */
    void onClingSportDataDownloadedSuccessfully();

    /**
     * @return void
     * @Title: onClingSportDataDownloadedFailed
     * @Description: Cling SDK request to download sport data was not successful.
     */
    void onClingSportDataDownloadedFailed(String reason);
	
    /**
     * @return void
     * @Title: onClingDayTotalDownloadedSuccessfully
     * @Description: Cling SDK request to download day total data from server was successful
     */
    void onClingDayTotalDownloadedSuccessfully();

    /**
     * @return void
     * @Title: onClingDayTotalDownloadedFailed
     * @Description: Cling SDK request to download day total data was not successful.
     */
    void onClingDayTotalDownloadedFailed(String reason);
    
    /**
     * @return void
     * @Title: onClingHealthIndexListDownloadedSuccessfully
     * @Description: Cling SDK request to download health index list from server was successful
     */
    void onClingHealthIndexListDownloadedSuccessfully();

    /**
     * @return void
     * @Title: onClingHealthIndexListDownloadedFailed
     * @Description: Cling SDK request to download health index list was not successful.
     */
    void onClingHealthIndexListDownloadedFailed(String reason);

    /**
     * @return void
     * @Title: onClingHealthIndexDetailDownloadedSuccessfully
     * @Description: Cling SDK request to download health index detail from server was successful
     */
    void onClingHealthIndexDetailDownloadedSuccessfully();

    /**
     * @return void
     * @Title: onClingHealthIndexDetailDownloadedFailed
     * @Description: Cling SDK request to download health index detail was not successful.
     */
    void onClingHealthIndexDetailDownloadedFailed(String reason);

    /**
     * @return void
     * @Title: onClingChangeHealthLevelSuccessfully
     * @Description: Cling SDK request to change  health level from server was successful
     */
    void onClingChangeHealthLevelSuccessfully();

    /**
     * @return void
     * @Title: onClingChangeHealthLevelFailed
     * @Description: Cling SDK request to change health level was not successful.
     */
    void onClingChangeHealthLevelFailed(String reason);
    

}
