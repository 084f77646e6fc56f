int helper_add(int a, int b)
{
    int r = a + b;
    return r;
}

int helper_twice(int v)
{
    return helper_add(v, v);
}
