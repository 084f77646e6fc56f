int add(int a, int b);

int square(int x)
{
	return x * x;
}

int sum_squares(int n)
{
	int s = 0;
	for (int i = 1; i <= n; i++)
		s = add(s, square(i));
	return s;
}
