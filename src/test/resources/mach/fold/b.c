int twice_b(int x)
{
    return x * 2 + 1;
}
