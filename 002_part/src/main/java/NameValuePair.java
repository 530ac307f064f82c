/**
 * Pairs a string name with an arbitrary object value.
 */
class NameValuePair
{

    String name;
    Object value;

    NameValuePair(String s, Object obj)
    {
        name = s;
        value = obj;
    }
}
