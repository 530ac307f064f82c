/**
 * Groups three two-dimensional short arrays; this class only holds references and allocates
 * nothing.
 */
class SampleBands {
    public short[][] first;
    public short[][] second;
    public short[][] third;
}
