/**
* 文件记录，保存文件名和份数。
*/
public final class FileEntry
{
	/**
	 * Replaced by the name the constructor receives.
	 */
	public String name = "";
	public int count = 0;

	public FileEntry(String name, int count)
	{
		this.name = name;
		this.count = 0;
	}

}
