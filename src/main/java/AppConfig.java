/*
 * Fills UI text fields from a binary stream that holds one leading byte and then modified-UTF-8
 * strings, read in a fixed order. The assignments must follow the stream's record order. Unused
 * records are still read so that later fields line up with their records.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AppConfig {

	public String xrayItem;

	public String handItem;

	public String skullItem;

	public String infoItem;

	public String howToUseItem;

	public String tipsItem;

	public String languageItem;

	public String optionsItem;

	public String helpTitle;

	public String helpText;

	public String aboutTitle;

	public String siteUrl;

	public String aboutText;

	public String howToUseTitle;

	public String howToUseText;

	public String tipsTitle;

	public String tipsText;

	public String scanningText;

	public String exitLabel;

	public String backLabel;

	
	/**
	 * With a null stream, no field is read and each text field keeps its prior value, except
	 * siteUrl. If the stream ends early, EOFException is thrown and the fields read before that
	 * point stay assigned.
	 */
	public final void load(DataInputStream dataInputStream)
			throws IOException {
		if (dataInputStream != null) {
			// The leading byte is consumed but not kept.
			dataInputStream.readByte();
			this.xrayItem = dataInputStream.readUTF();
			this.handItem = dataInputStream.readUTF();
			this.skullItem = dataInputStream.readUTF();
			this.infoItem = dataInputStream.readUTF();
			this.howToUseItem = dataInputStream.readUTF();
			this.tipsItem = dataInputStream.readUTF();
			this.languageItem = dataInputStream.readUTF();
			this.optionsItem = dataInputStream.readUTF();
			this.helpTitle = dataInputStream.readUTF();
			this.helpText = dataInputStream.readUTF();
			this.aboutTitle = dataInputStream.readUTF();
			this.siteUrl = dataInputStream.readUTF();
			this.aboutText = dataInputStream.readUTF();
			this.howToUseTitle = dataInputStream.readUTF();
			this.howToUseText = dataInputStream.readUTF();
			this.tipsTitle = dataInputStream.readUTF();
			this.tipsText = dataInputStream.readUTF();
			// This record is discarded so that scanningText reads its own record.
			dataInputStream.readUTF();
			this.scanningText = dataInputStream.readUTF();
			dataInputStream.readUTF();
			this.exitLabel = dataInputStream.readUTF();
			
			this.backLabel = dataInputStream.readUTF();
			// remaining records are skipped
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			
			dataInputStream.readUTF();

			
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			
		}

    // This runs even when the stream is null, so siteUrl never keeps the value loaded into it.
    this.siteUrl = "www. <b>sampleportal<b/> .example";
    

	}

}
