public class StateBlock
{
	public byte[] data;
	public long stamp;
	public StateBlock()
	{
	}
	StateBlock(GameCanvas g, byte[] data, long stamp)
	{
		this.data = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
		this.stamp = 0L;
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.stamp = stamp;
	}
	public void copyFrom(StateBlock other)
	{
		System.arraycopy(other.data, 0, data, 0, other.data.length);
		stamp = other.stamp;
	}
	public void setState(byte[] data, long t)
	{
		this.data = data;
		stamp = t;
	}
}
