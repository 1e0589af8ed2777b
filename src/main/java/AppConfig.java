import java.io.DataInputStream;
import java.io.IOException;

public final class AppConfig {

	public String recordValue1;

	public String recordValue2;

	public String recordValue3;

	public String recordValue4;

	public String recordValue5;

	public String recordValue6;

	public String recordValue7;

	public String recordValue8;

	public String recordValue9;

	public String recordValue10;

	public String recordValue11;

	public String siteUrl;

	public String recordValue13;

	public String recordValue14;

	public String recordValue15;

	public String recordValue16;

	public String recordValue17;

	public String recordValue18;

	public String recordValue19;

	public String recordValue20;

	
	public final void load(DataInputStream dataInputStream)
			throws IOException {
		if (dataInputStream != null) {
			dataInputStream.readByte();
			this.recordValue1 = dataInputStream.readUTF();
			this.recordValue2 = dataInputStream.readUTF();
			this.recordValue3 = dataInputStream.readUTF();
			this.recordValue4 = dataInputStream.readUTF();
			this.recordValue5 = dataInputStream.readUTF();
			this.recordValue6 = dataInputStream.readUTF();
			this.recordValue7 = dataInputStream.readUTF();
			this.recordValue8 = dataInputStream.readUTF();
			this.recordValue9 = dataInputStream.readUTF();
			this.recordValue10 = dataInputStream.readUTF();
			this.recordValue11 = dataInputStream.readUTF();
			this.siteUrl = dataInputStream.readUTF();
			this.recordValue13 = dataInputStream.readUTF();
			this.recordValue14 = dataInputStream.readUTF();
			this.recordValue15 = dataInputStream.readUTF();
			this.recordValue16 = dataInputStream.readUTF();
			this.recordValue17 = dataInputStream.readUTF();
			dataInputStream.readUTF();
			this.recordValue18 = dataInputStream.readUTF();
			dataInputStream.readUTF();
			this.recordValue19 = dataInputStream.readUTF();
			
			this.recordValue20 = dataInputStream.readUTF();
			// remaining records are skipped
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			
			dataInputStream.readUTF();

			
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			
		}

    this.siteUrl = "www. <b>sampleportal<b/> .example";
    

	}

}
