int twice_b(int x);

int twice_a(int x)
{
    return x * 2 + 1;
}

int entry_point(void)
{
    return twice_a(3) + twice_b(4);
}
