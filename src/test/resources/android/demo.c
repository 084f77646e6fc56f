extern int scale(int v);

static int square(int v)
{
    return v * v;
}

int compute(int a, int b)
{
    int s = square(a);
    return s + scale(b);
}
