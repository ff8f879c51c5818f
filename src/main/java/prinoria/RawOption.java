/*
 * Stores a kind byte, a code byte and the payload array as given.
 */
package prinoria;

class RawOption
{
	protected byte kind;
	protected byte code;
	protected byte [] payload;

	public RawOption(byte kind,byte code,byte [] payload)
	{
		this.kind = kind;
		this.code = code;
		this.payload = payload;
	}
}
