import javax.microedition.rms.RecordStore;

public class SaveSettings {
	static SaveSettings ss = null;

	static SaveSettings getInstance() {
		if (ss == null) {
			ss = new SaveSettings();
		}
		return ss;
	}

	/**
	 * Returns total number of records from the given record store name passed
	 * in the parameter. Checks for no. of records using following method
	 * RecordStore.getNumRecords().
	 * 
	 * @param recordStore
	 *            Name of Record Store whose total number of records is needed.
	 * 
	 * @return Total number of records in the Given record store.
	 */
	public int totalRecords(String recordStore) {
		RecordStore temp = null;
		int numRec = 0;
		try {
			temp = RecordStore.openRecordStore(recordStore, true);
			numRec = temp.getNumRecords();
			temp.closeRecordStore();
		} catch (Exception exp) {
		}
		return numRec;
	}

	/**
	 * These method writes all the settings to the record store.
	 * 
	 * @param uname
	 *            Stores user name into record store.
	 * @param paswd
	 *            Stores password into record store.
	 * @param camid
	 *            Stores camera id into record store.
	 * @param timerDelay
	 *            Stores receive image interval into record store.
	 * 
	 * @return Whether all the settings were written.
	 */
	public boolean saveSet(String uname, String paswd, String camid,
			String timerDelay) {
		RecordStore updaterc = null;
		int numRec = 0;
		boolean saved = false;

		try {
			updaterc = RecordStore.openRecordStore("Settings", true);
			numRec = updaterc.getNumRecords();
			byte[] uname_info = uname.getBytes();
			byte[] paswd_info = paswd.getBytes();
			byte[] camid_info = camid.getBytes();
			byte[] timerdelay_info = timerDelay.getBytes();

			if (numRec == 0) {
				updaterc.addRecord(uname_info, 0, uname_info.length);
				updaterc.addRecord(paswd_info, 0, paswd_info.length);
				updaterc.addRecord(camid_info, 0, camid_info.length);
				updaterc.addRecord(timerdelay_info, 0, timerdelay_info.length);

			} else {
				updaterc.setRecord(1, uname_info, 0, uname_info.length);
				updaterc.setRecord(2, paswd_info, 0, paswd_info.length);
				updaterc.setRecord(3, camid_info, 0, camid_info.length);
				updaterc.setRecord(4, timerdelay_info, 0,
						timerdelay_info.length);

			}
			saved = true;

		} catch (Exception exp) {
		} finally {
			try {
				if (updaterc != null)
					updaterc.closeRecordStore();
			} catch (Exception exp) {
			}
		}
		return saved;
	}

	/**
	 * This method retrieves all the settings from the record store whose name
	 * is matching the given record store name. User can retrieve user name,
	 * password, camera Id and receive image interval which is stored in record
	 * store.
	 * 
	 * 
	 * @param recordStore
	 *            name of record store from whom records to be retrieved.
	 *            
	 * @return Values of user name, password, camera Id and receive image
	 *          interval.
	 */
	public String[] getSettings(String recordStore) {
		RecordStore temp = null;
		String[] returnSettArr = null;
		int numRecords = 0;
		int i = 0;
		try {
			temp = RecordStore.openRecordStore(recordStore, true);
			numRecords = temp.getNumRecords();
			returnSettArr = new String[numRecords];

			for (i = 0; i < numRecords; i++) {
				returnSettArr[i] = new String(temp.getRecord(i + 1));
				// record values include the password, so only the index is logged
				System.out.println("Stored info" + i);
			}
			temp.closeRecordStore();
		} catch (Exception exp) {
		}
		return returnSettArr;
	}

}
