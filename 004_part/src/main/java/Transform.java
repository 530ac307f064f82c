interface Transform
{
	public void forward( LoaderThread loader );
	public void inverse( LoaderThread loader );
}
