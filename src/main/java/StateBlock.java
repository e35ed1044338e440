/**
 * Pairs a glyph-byte name with a score; the package constructor copies names into an eight-byte
 * buffer prefilled with -1, while setState keeps the given array itself.
 */
public class StateBlock
{
	public byte[] name;
	public long score;
	public StateBlock()
	{
	}
	StateBlock(byte[] name, long score)
	{
		this.name = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
		System.arraycopy(name, 0, this.name, 0, name.length);
		this.score = score;
	}
	public void copyFrom(StateBlock other)
	{
		System.arraycopy(other.name, 0, name, 0, other.name.length);
		score = other.score;
	}
	public void setState(byte[] name, long score)
	{
		this.name = name;
		this.score = score;
	}
}
